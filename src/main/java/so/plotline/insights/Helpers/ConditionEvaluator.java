/*
 * Evaluates a boolean expression given as UserFilter tokens in postfix order. Operand tokens are
 * pushed onto a stack. Each OPERATOR token pops two operands and pushes an "Evaluated" token whose
 * value is "true" or "false". The result is true only when exactly one token is left and its value
 * is the exact string "true". Any malformed input returns false instead of throwing.
 */
package so.plotline.insights.Helpers;

import java.util.List;
import java.util.Stack;

import so.plotline.insights.Models.UserFilter;

public class ConditionEvaluator {
    /**
     * Expects a non-null type; any type other than "OPERATOR" marks an operand.
     */
    public static boolean isOperator(UserFilter node) {
        if (node.type.equals("OPERATOR")) {
            return true;
        }
        return false;
    }

    /**
     * Example: tokens [A "true", B "false", OR]. A and B are pushed, OR pops B then A and pushes
     * "true", one token remains, so the result is true. [A, AND] returns false because AND finds
     * fewer than two operands.
     */
    public static boolean evaluate(List<UserFilter> tokens) {
        Stack<UserFilter> stack = new Stack<>();
        boolean currentCondition = false;

        if (tokens.size() == 0) {
            return false;
        }

        for (UserFilter element : tokens) {
            if (isOperator(element)) {
                if (stack.size() < 2) {
                    return false;
                }
                UserFilter rightOperand = stack.pop();
                UserFilter leftOperand = stack.pop();

                switch (element.operator) {
                    case "AND":
                        // Boolean.parseBoolean gives false for null or any text other than "true"
                        // (in any case), so non-boolean operand values count as false.
                        if (Boolean.parseBoolean(rightOperand.value)
                                && Boolean.parseBoolean(leftOperand.value)) {
                            currentCondition = true;
                        } else {
                            currentCondition = false;
                        }
                        break;
                    case "OR":
                        if (!Boolean.parseBoolean(rightOperand.value)
                                && !Boolean.parseBoolean(leftOperand.value)) {
                            currentCondition = false;
                        } else {
                            currentCondition = true;
                        }
                        break;
                    // An unknown operator makes the whole expression false.
                    default:
                        return false;
                }

                UserFilter evaluatedValue = new UserFilter(
                        "Evaluated",
                        null,
                        null,
                        null,
                        String.valueOf(currentCondition),
                        null
                );
                stack.push(evaluatedValue);
            } else {
                stack.push(element);
            }
        }

        if (stack.size() != 1) {
            return false;
        }

        UserFilter result = stack.pop();
        // A single operand with value "TRUE" passes parseBoolean but fails these exact checks, so
        // it returns false.
        if (result.value != null
                && (result.value.equals("true") || result.value.equals("false"))) {
            return Boolean.parseBoolean(result.value);
        }

        return false;
    }
}
