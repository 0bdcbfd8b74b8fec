package androidx.recyclerview.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** Stand-in for AndroidX (served only as an Android archive): called members only. Only the adapter and view holder, which ViewPager2 drives. */
public class RecyclerView extends FrameLayout {
    public RecyclerView(Context context) {
        super(context);
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private Runnable mObserver;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            if (mObserver != null) {
                mObserver.run();
            }
        }

        /**
         * Holds one observer and replaces any earlier one, where RecyclerView's adapter keeps a
         * list of registered observers.
         */
        public void setObserver(Runnable observer) {
            mObserver = observer;
        }
    }
}
