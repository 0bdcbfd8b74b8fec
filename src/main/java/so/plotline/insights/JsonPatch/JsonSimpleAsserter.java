/*
 * Applies a JSON Patch to a Gson tree. fromString parses the patch text into an array of operation
 * objects once. apply then walks that array in order against a deep copy of the input, so the
 * caller's document is not changed, and a throw partway through leaves it as it was. Each
 * operation resolves its JSON Pointer through tokens, child and parentOf, then edits the parent
 * with add or remove; replace, move and copy are built from those two. add returns the new root,
 * because the pointer "" replaces the whole document.
 */
package so.plotline.insights.JsonPatch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * A JSON Patch (RFC 6902): add, remove, replace, move, copy and test, applied in order to a copy
 * of the document. A failed operation throws IllegalArgumentException.
 */
public class JsonSimpleAsserter {
    private final JsonArray operations;

    private JsonSimpleAsserter(JsonArray operations) {
        this.operations = operations;
    }

    public static JsonSimpleAsserter fromString(String patch) {
        // Gson throws here if the text is not a JSON array; each element is read as an object only
        // when apply reaches it.
        return new JsonSimpleAsserter(JsonParser.parseString(patch).getAsJsonArray());
    }

    public JsonElement apply(JsonElement document) {
        JsonElement result = document.deepCopy();
        for (JsonElement element : operations) {
            JsonObject operation = element.getAsJsonObject();
            String op = operation.get("op").getAsString();
            String path = operation.get("path").getAsString();
            switch (op) {
                case "add":
                    // The value is deep-copied so that two results of applying the same patch
                    // share no element with the patch or with each other.
                    result = add(result, path, operation.get("value").deepCopy());
                    break;
                case "remove":
                    remove(result, path);
                    break;
                case "replace":
                    // Replace is remove then add at the same pointer. remove throws if the member
                    // or index is absent, and re-adding at the same array index restores the old
                    // position: replacing /1 in [a,b,c] with x gives [a,x,c].
                    remove(result, path);
                    result = add(result, path, operation.get("value").deepCopy());
                    break;
                case "move": {
                    String from = operation.get("from").getAsString();
                    // The value is read before it is removed, then added without a copy, since
                    // after remove it no longer sits in the tree.
                    JsonElement value = get(result, from);
                    remove(result, from);
                    result = add(result, path, value);
                    break;
                }
                case "copy":
                    // Unlike move, copy deep-copies, so the source and the target end up as
                    // separate elements.
                    result = add(result, path, get(result, operation.get("from").getAsString()).deepCopy());
                    break;
                case "test":
                    // Gson's equals compares trees by content, so an equal object at path passes
                    // even when it is a different instance.
                    if (!get(result, path).equals(operation.get("value"))) {
                        throw new IllegalArgumentException("test failed at " + path);
                    }
                    break;
                default:
                    throw new IllegalArgumentException("unknown op " + op);
            }
        }
        return result;
    }

    /** The reference tokens of a JSON Pointer, unescaped. */
    private static String[] tokens(String pointer) {
        // An empty pointer names the whole document and has no tokens.
        if (pointer.isEmpty()) {
            return new String[0];
        }
        if (!pointer.startsWith("/")) {
            throw new IllegalArgumentException("bad pointer " + pointer);
        }
        // The -1 limit keeps trailing empty tokens: "/a/" gives ["a", ""], where the last token is
        // the member named by the empty string.
        String[] tokens = pointer.substring(1).split("/", -1);
        for (int i = 0; i < tokens.length; i++) {
            // ~1 is replaced before ~0 so that "~01" becomes "~1" and not "/". Likewise
            // "/a~1b/c~0d" gives ["a/b", "c~d"].
            tokens[i] = tokens[i].replace("~1", "/").replace("~0", "~");
        }
        return tokens;
    }

    private static JsonElement child(JsonElement parent, String token) {
        // An array token must parse as an integer; a non-number throws NumberFormatException,
        // which is itself an IllegalArgumentException.
        JsonElement child = parent.isJsonObject() ? parent.getAsJsonObject().get(token)
                : parent.getAsJsonArray().get(Integer.parseInt(token));
        if (child == null) {
            throw new IllegalArgumentException("no member " + token);
        }
        return child;
    }

    private static JsonElement get(JsonElement document, String pointer) {
        JsonElement current = document;
        for (String token : tokens(pointer)) {
            current = child(current, token);
        }
        return current;
    }

    private static JsonElement parentOf(JsonElement document, String[] tokens) {
        JsonElement current = document;
        // Stops one token short, so the caller can apply the last token to the parent. With a
        // single token, the parent is the document itself.
        for (int i = 0; i < tokens.length - 1; i++) {
            current = child(current, tokens[i]);
        }
        return current;
    }

    private static JsonElement add(JsonElement document, String pointer, JsonElement value) {
        String[] tokens = tokens(pointer);
        if (tokens.length == 0) {
            return value;
        }
        JsonElement parent = parentOf(document, tokens);
        String last = tokens[tokens.length - 1];
        if (parent.isJsonObject()) {
            // Gson's add overwrites an existing member, so add on an object also replaces.
            parent.getAsJsonObject().add(last, value);
        } else {
            JsonArray array = parent.getAsJsonArray();
            // "-" means past the end: for [a,b,c] it gives index 3, and the check after the loop
            // appends the value.
            int index = last.equals("-") ? array.size() : Integer.parseInt(last);
            // The array is rebuilt with the value placed before the element at index: index 1 on
            // [a,b,c] gives [a,x,b,c].
            JsonArray copy = new JsonArray();
            for (int i = 0; i < array.size(); i++) {
                if (i == index) copy.add(value);
                copy.add(array.get(i));
            }
            if (index == array.size()) copy.add(value);
            while (array.size() > 0) array.remove(0);
            array.addAll(copy);
        }
        return document;
    }

    private static void remove(JsonElement document, String pointer) {
        String[] tokens = tokens(pointer);
        JsonElement parent = parentOf(document, tokens);
        String last = tokens[tokens.length - 1];
        if (parent.isJsonObject()) {
            if (parent.getAsJsonObject().remove(last) == null) {
                throw new IllegalArgumentException("no member " + last);
            }
        } else {
            // JsonArray.remove shifts later elements down: removing /0 from [a,b,c] leaves [b,c].
            parent.getAsJsonArray().remove(Integer.parseInt(last));
        }
    }
}
