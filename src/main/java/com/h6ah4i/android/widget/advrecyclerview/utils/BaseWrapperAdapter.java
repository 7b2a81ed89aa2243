/*
 * A RecyclerView adapter that forwards to the wrapped adapter d and echoes d's change
 * notifications on itself. The constructor registers a BridgeObserver on d that holds this wrapper
 * weakly. Each observer callback calls a final entry point (s0 to x0), which calls an overridable
 * hook (l0 to q0), and by default the hook re-issues the same change on this adapter. y0 calls the
 * r0 hook, passes e to d.i0, then nulls both fields. After that, k0 is false and the count is 0.
 */
package com.h6ah4i.android.widget.advrecyclerview.utils;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

public class BaseWrapperAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    /**
     * Shared empty payload list, so the two-argument bind ends in the three-argument one.
     */
    public static final List f = Collections.EMPTY_LIST;

    public RecyclerView.Adapter d;
    public BridgeObserver e;

    public BaseWrapperAdapter(RecyclerView.Adapter adapter) {
        this.d = adapter;
        this.e = new BridgeObserver(this);
        this.d.f0(e);
        super.setHasStableIds(this.d.L());
    }

    @Override
    public int getItemCount() {
        // Reports 0 once y0 has cleared d.
        return k0() ? d.getItemCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        return d.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        return d.getItemViewType(position);
    }

    @Override
    public void W(final RecyclerView recyclerView) {
        if (k0()) {
            d.W(recyclerView);
        }
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // Routes through the payload variant, so both bind paths share one forwarding point.
        onBindViewHolder(holder, position, f);
    }

    @Override
    public void onBindViewHolder(VH holder, int position, List<Object> payloads) {
        if (k0()) {
            d.onBindViewHolder(holder, position, payloads);
        }
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return (VH) d.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void a0(RecyclerView recyclerView) {
        if (k0()) {
            d.a0(recyclerView);
        }
    }

    @Override
    public void c0(VH holder) {
        if (k0()) {
            d.c0(holder);
        }
    }

    @Override
    public void d0(VH holder) {
        if (k0()) {
            d.d0(holder);
        }
    }

    @Override
    public void e0(VH holder) {
        if (k0()) {
            d.e0(holder);
        }
    }



    public RecyclerView.Adapter j0() {
        return d;
    }

    /**
     * True from construction until y0 clears d.
     */
    public boolean k0() {
        return (d != null);
    }

    /**
     * l0 to q0 are override points; the default for each repeats the change notification on this
     * adapter with the same arguments.
     */
    public void l0() {
        notifyDataSetChanged();
    }

    public void m0(int positionStart, int itemCount) {
        R(positionStart, itemCount);
    }

    public void n0(int positionStart, int itemCount, Object payload) {
        notifyItemRangeChanged(positionStart, itemCount, payload);
    }

    public void o0(int positionStart, int itemCount) {
        T(positionStart, itemCount);
    }

    public void p0(int positionStart, int itemCount) {
        U(positionStart, itemCount);
    }

    public void q0(int fromPosition, int toPosition, int itemCount) {
        // Moves are accepted only one item at a time; a move of 3 items throws
        // IllegalStateException with "actual: 3".
        if (itemCount != 1) {
            throw new IllegalStateException("itemCount should be always 1  (actual: " + itemCount + ")");
        }
        Q(fromPosition, toPosition);
    }

    /**
     * Empty hook run at the start of y0, while d and e are still set.
     */
    public void r0() {
    }

    /**
     * s0 to x0 are final and only delegate, so subclasses change behavior through the hooks rather
     * than these entry points.
     */
    public final void s0() {
        l0();
    }

    public final void t0(int positionStart, int itemCount) {
        m0(positionStart, itemCount);
    }

    public final void u0(int positionStart, int itemCount, Object payload) {
        n0(positionStart, itemCount, payload);
    }

    public final void v0(int positionStart, int itemCount) {
        o0(positionStart, itemCount);
    }

    public final void w0(int positionStart, int itemCount) {
        p0(positionStart, itemCount);
    }

    public final void x0(int fromPosition, int toPosition, int itemCount) {
        q0(fromPosition, toPosition, itemCount);
    }

    /**
     * r0 runs before the references are cleared; the null check lets a second call skip the d.i0
     * step.
     */
    public void y0() {
        r0();

        if (d != null && e != null) {
            d.i0(e);
        }

        d = null;
        e = null;
    }

    public static final class BridgeObserver<VH extends RecyclerView.ViewHolder> extends RecyclerView.AdapterDataObserver {
        /**
         * A weak reference, so d's hold on this observer does not keep the wrapper alive; once it
         * is collected, every callback does nothing.
         */
        public final WeakReference<BaseWrapperAdapter> a;

        public BridgeObserver(BaseWrapperAdapter wrapper) {
            a = new WeakReference<BaseWrapperAdapter>(wrapper);
        }

        @Override
        public void a() {
            BaseWrapperAdapter localRef = a.get();
            if (localRef != null) {
                localRef.s0();
            }
        }

        @Override
        public void b(int positionStart, int itemCount) {
            BaseWrapperAdapter localRef = a.get();
            if (localRef != null) {
                localRef.t0(positionStart, itemCount);
            }
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            BaseWrapperAdapter localRef = a.get();
            if (localRef != null) {
                localRef.u0(positionStart, itemCount, payload);
            }
        }

        @Override
        public void d(int positionStart, int itemCount) {
            BaseWrapperAdapter localRef = a.get();
            if (localRef != null) {
                localRef.v0(positionStart, itemCount);
            }
        }

        /**
         * Moves go through x0 to q0, which rejects any itemCount other than 1.
         */
        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            BaseWrapperAdapter localRef = a.get();
            if (localRef != null) {
                localRef.x0(fromPosition, toPosition, itemCount);
            }
        }

        @Override
        public void f(int positionStart, int itemCount) {
            BaseWrapperAdapter localRef = a.get();
            if (localRef != null) {
                localRef.w0(positionStart, itemCount);
            }
        }
    }
}
