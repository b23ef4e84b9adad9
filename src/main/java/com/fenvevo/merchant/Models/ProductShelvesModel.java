/*
 * Keeps the list of shelves and runs server actions for them: create, rename and delete shelves,
 * and delete a product. Each action checks its inputs first. If they fail, it finishes the given
 * handler or dialog at once and returns false; otherwise it posts an RPC through rpcManager with
 * one of the inner response handlers and returns true. On success the handlers update mShelves, or
 * the product's shelf and the ProductsModel cache, and post ShelvesEditedEvent or
 * RemoveProductEvent. Rename changes the local name before the call and restores it on error.
 */
package com.fenvevo.merchant.Models;

import android.app.Dialog;
import android.support.annotation.Nullable;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Network.rpcActions.rpcActionCreateShelf;
import com.fenvevo.merchant.Network.rpcActions.rpcActionDeleteProduct;
import com.fenvevo.merchant.Network.rpcActions.rpcActionDeleteShelf;
import com.fenvevo.merchant.Network.rpcActions.rpcActionUpdateShelf;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCreateShelf;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventDeleteProduct;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventDeleteShelf;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventUpdateShelf;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.events.RemoveProductEvent;
import com.fenvevo.merchant.events.ShelvesEditedEvent;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONObject;

public final class ProductShelvesModel {

    /**
     * setShelves swaps in the caller's list; null entries are tolerated by getPosFromId and
     * getTitles.
     */
    protected ArrayList<kcShelf> mShelves = new ArrayList<kcShelf>();

    public final boolean action_createShelf(String name, final RpcEventProgressHelper.RpcEventHandler handler) {
        // A null or empty name never reaches the server; the handler is finished immediately
        // instead.
        boolean start_action = name != null && !name.isEmpty();
        if (start_action) {
            rpcManager.Instance().postAction(new rpcActionCreateShelf(name), true, null, new CreateShelfHandler(handler));
        } else {
            RpcEventProgressHelper.finish(handler, null);
        }
        return start_action;
    }

    public final boolean action_deleteShelf(final int shelfId, final RpcEventProgressHelper.RpcEventHandler handler) {
        // Id 0 is rejected as no shelf.
        boolean start_action = shelfId != 0;
        if (start_action) {
            rpcManager.Instance().postAction(new rpcActionDeleteShelf(shelfId), true, null, new DeleteShelfHandler(shelfId, handler));
        } else {
            RpcEventProgressHelper.finish(handler, null);
        }
        return start_action;
    }

    public final boolean action_removeProduct(kcProduct product, final Dialog dialog) {
        // The product must belong to a shelf, because the success handler removes it from that
        // shelf.
        boolean start = product != null && product.getShelf() != null;
        if (start) {
            rpcManager.Instance().postAction(new rpcActionDeleteProduct(product), true, null, new RemoveProductHandler(product, dialog));
        } else {
            RpcEventProgressHelper.finish(dialog, null);
        }
        return start;
    }

    public final boolean action_renameShelf(int shelfId, String name, final RpcEventProgressHelper.RpcEventHandler handler) {
        boolean start_action = shelfId != 0 && name != null && !name.isEmpty();
        if (start_action) {
            final kcShelf shelf = getShelf(shelfId);
            start_action = shelf != null;
            if (start_action) {
                // The name is changed locally before the server confirms; the old name is kept so
                // RenameShelfHandler.onError can restore it.
                final String oldName = shelf.getName();
                shelf.setName(name);
                rpcManager.Instance().postAction(new rpcActionUpdateShelf(shelf), true, null, new RenameShelfHandler(shelfId, oldName, handler));
            }
        }
        if (!start_action) {
            RpcEventProgressHelper.finish(handler, null);
        }

        return start_action;
    }

    public final ArrayList<kcShelf> getEntities() {
        return mShelves;
    }

    public final kcShelf getEntity(int pos) {
        // An out-of-range position returns null instead of throwing.
        return pos >= 0 && pos < mShelves.size() ? mShelves.get(pos) : null;
    }

    /**
     * Scans from the end, so if ids repeat, the last matching position wins; returns -1 when there
     * is no match.
     */
    public final int getPosFromId(int shelf_id) {
        int pos = -1;
        for (int index = mShelves.size(); pos < 0 && --index >= 0; ) {
            kcShelf shelf = mShelves.get(index);
            if (shelf != null && shelf.getId() == shelf_id) {
                pos = index;
            }
        }
        return pos;
    }

    @Nullable
    public final kcShelf getShelf(int shelf_id) {
        final int pos = getPosFromId(shelf_id);
        return pos >= 0 ? mShelves.get(pos) : null;
    }

    public final int getShelfCount() {
        return mShelves.size();
    }

    public final String[] getTitles() {
        return getTitles(null);
    }

    public final void setShelves(ArrayList<kcShelf> shelves) {
        mShelves = shelves;
    }

    public final void sortShelves() {
        Collections.sort(mShelves, new Comparator<kcShelf>() {
            @Override
            public int compare(kcShelf lhs, kcShelf rhs) {
                // Orders by order value, then by name ignoring case, then by id.
                int compare_value = lhs.getOrder() - rhs.getOrder();

                if (compare_value == 0) {
                    compare_value = (lhs.getName().compareToIgnoreCase(rhs.getName()));
                    if (compare_value == 0) {
                        compare_value = lhs.getId() - rhs.getId();
                    }
                }
                return compare_value;
            }
        });
    }

    /**
     * A non-empty default_str takes slot 0. The array is sized for every shelf, so null shelves
     * leave empty slots at the end: with three shelves, one of them null, plus a default, the
     * array has 4 slots and the last is null.
     */
    public final String[] getTitles(String default_str) {
        boolean add_default = default_str != null && !default_str.isEmpty();
        int arry_size = mShelves.size() + (add_default ? 1 : 0);
        final String shelves[] = new String[arry_size];
        int index = 0;
        if (add_default) {
            shelves[index++] = default_str;
        }
        for (kcShelf shelf : mShelves) {
            if (shelf != null) {
                shelves[index++] = shelf.getName();
            }
        }
        return shelves;
    }


    private class RemoveProductHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventDeleteProduct> {

        protected final kcProduct mProduct;

        public RemoveProductHandler(kcProduct product, final Dialog dialog) {
            super(dialog);
            mProduct = product;
        }

        @Override
        public void onError(rpcEvent event) {
            // Only logs; nothing local was changed before the call, so nothing needs undoing.
            Log.e("RemoveProductHandler.onEvent - Product remove failed " + mProduct.toJson().toString());
        }

        @Override
        public void onSuccess(rpcEventDeleteProduct event) {

            // The cache update and the event happen only if the shelf actually held the product.
            if (mProduct.getShelf().removeProduct(mProduct)) {
                ProductsModel.Instance().removeFromCache(mProduct);
                CoreState.getBus().post(new RemoveProductEvent());
            }
        }
    }

    private class RenameShelfHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventUpdateShelf> {

        protected final int mShelfId;
        protected final String mOldName;

        public RenameShelfHandler(int shelfId, String oldName, final RpcEventProgressHelper.RpcEventHandler handler) {
            super(handler);
            this.mShelfId = shelfId;
            this.mOldName = oldName;
        }

        @Override
        public void onError(rpcEvent event) {
            //Roll back changes
            kcShelf shelf = getShelf(mShelfId);
            if (shelf != null) {
                shelf.setName(mOldName);
            }
        }

        @Override
        public void onSuccess(rpcEventUpdateShelf event) {
            // The server's result overwrites the shelf's fields through fromJson.
            getShelf(mShelfId).fromJson(event.getResultObject());
            CoreState.getBus().post(new ShelvesEditedEvent());
        }
    }

    private class DeleteShelfHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventDeleteShelf> {

        protected final int mShelfId;

        public DeleteShelfHandler(int shelfId, final RpcEventProgressHelper.RpcEventHandler handler) {
            super(handler);
            mShelfId = shelfId;
        }

        @Override
        public void onError(rpcEvent event) {
            Log.w("DeleteShelfHandler.onError: " + event.getPrintableErrorMessage());
        }

        @Override
        public void onSuccess(rpcEventDeleteShelf event) {
            // Removes the shelf locally if it is still listed, but ProductsModel is told either
            // way.
            final int pos = getPosFromId(mShelfId);
            new StringBuilder("Removing mShelfId: ").append(mShelfId).append(" from pos: ").append(pos);
            if (pos >= 0) {
                mShelves.remove(pos);
            }
            ProductsModel.Instance().shelfRemoved(mShelfId);
            CoreState.getBus().post(new ShelvesEditedEvent());
        }
    }

    private class CreateShelfHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventCreateShelf> {

        public CreateShelfHandler(final RpcEventProgressHelper.RpcEventHandler handler) {
            super(handler);
        }

        @Override
        public void onError(rpcEvent event) {
            Log.w("CreateShelfHandler.onError: " + event.getPrintableErrorMessage());
        }

        @Override
        public void onSuccess(rpcEventCreateShelf event) {
            // The new shelf is appended, its products are loaded from the result's "products"
            // array, and the list is re-sorted so the shelf sits in its ordered place.
            kcShelf shelf = event.getSelf();
            shelf.getId();
            mShelves.add(shelf);
            final JSONObject json = event.getResultObject();
            shelf.loadProducts(jsonUtil.getArrayObject(json, "products"));
            sortShelves();
            CoreState.getBus().post(new ShelvesEditedEvent());
        }
    }
}
