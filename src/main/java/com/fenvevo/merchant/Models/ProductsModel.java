/*
 * Keeps the app-wide cache of kcProduct entities, keyed by product id, and sends product create,
 * update and picture requests through rpcManager. Each request carries a handler that keeps only
 * the product id and looks the product up in the cache again when the reply arrives. The handler
 * then copies the server's data onto that cached object and posts ProductEditedEvent on the bus.
 * Creating or updating a product also keeps shelf membership in step: the product is added to its
 * shelf, or moved from the old shelf to the new one. Price edits and shelf removal change the
 * cache only and send nothing.
 */
package com.fenvevo.merchant.Models;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Network.rpcActions.rpcActionAddProductPicture;
import com.fenvevo.merchant.Network.rpcActions.rpcActionCreateProduct;
import com.fenvevo.merchant.Network.rpcActions.rpcActionUpdateProduct;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventAddProductPicture;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCreateProduct;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventUpdateProduct;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.events.ProductEditedEvent;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class ProductsModel extends EntitiesContainer<kcProduct> {
    /**
     * Handles the reply to a create request. Only the id is stored, so the reply is applied to
     * whatever object the cache holds under that id when it arrives. If that product has left the
     * cache by then, the reply is dropped and no event is posted.
     */
    private class CreateProductHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventCreateProduct>
    {
        private final int mProductId;
        public CreateProductHandler(kcProduct product, RpcEventProgressHelper.RpcEventHandler handler) {
            super(handler);
            mProductId = product.getId();
        }

        @Override
        public void onSuccess(rpcEventCreateProduct event) {
            kcProduct receivedProduct = event.getSelf();

            kcProduct product = getEntity(mProductId);
            if (product != null)
            {
                // Removing before fromJson and adding back afterwards re-files the entry under the
                // id it holds after the server data is copied in, in case the server's copy
                // carries a different id than the local one.
                removeEntity(product);
                product.fromJson(receivedProduct.toJson());
                addEntity(product);
                // The product joins the shelf named by its shelf id after the server data is
                // applied.
                product.getShelf().addProduct(product);
                CoreState.getBus().post(new ProductEditedEvent());
            }
        }

        @Override
        public void onError(rpcEvent event) {
        }
    }

    /**
     * Handles the reply to an update request. mOldShelfId is the product's shelf before the edit,
     * and 0 means there is no shelf move to track; mUserModel supplies the shelves model used to
     * find the old shelf.
     */
    private class UpdateProductHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventUpdateProduct> {
        final int mId;
        final int mOldShelfId;
        private final UserModel mUserModel;


        UpdateProductHandler(final kcProduct product, final RpcEventProgressHelper.RpcEventHandler handler, int oldShelfId, UserModel userModel) {
            super(handler);
            mId = product.getId();
            mOldShelfId = oldShelfId;
            mUserModel = userModel;
        }

        @Override
        public void onError(final rpcEvent event) {
            // On failure, a cached product's shelf id is set back to mOldShelfId so the cache does
            // not keep a shelf change the request did not save.
            kcProduct product = getEntity(mId);

            if(product != null) {
                if(mOldShelfId != 0) {
                    product.setShelfId(mOldShelfId);
                }
            }
        }

        @Override
        public void onSuccess(final rpcEventUpdateProduct event) {
            kcProduct product = getEntity(mId);

            if (product != null)
            {
                product.fromJson(event.getResultObject());

                // A shelf move is handled only when an old shelf was given and the server's shelf
                // differs. For example, with old shelf 5 and a reply on shelf 7, the product is
                // taken off shelf 5 and added to shelf 7; a reply still on shelf 5 moves nothing.
                if(mOldShelfId != 0 && mOldShelfId != product.getShelfId()) {
                    kcShelf oldShelf = mUserModel
                            .getShelvesModel()
                            .getShelf(mOldShelfId);

                    if(oldShelf != null) {
                        oldShelf.removeProduct(product);
                    }

                    product.getShelf().addProduct(product);
                }
            }


            // This is outside the null check, so listeners hear of a successful update even when
            // the product was no longer cached.
            CoreState.getBus().post(new ProductEditedEvent());
        }
    }

    /**
     * Declared with the raw handler type, so onSuccess receives a plain rpcEvent and casts it to
     * the picture event itself. Of the reply's product, only the image URL is copied to the cached
     * product.
     */
    private class AddPictureHandler extends RpcEventProgressHelper.ResponseProgressHandler {

        int mProductId;

        AddPictureHandler( int productId, final RpcEventProgressHelper.RpcEventHandler handler){
            super(handler);
            mProductId = productId;
        }

        @Override
        public void onError(rpcEvent event) {

        }

        @Override
        public void onSuccess(rpcEvent event) {
            rpcEventAddProductPicture pictureEvent = (rpcEventAddProductPicture) event;
            kcProduct product = ProductsModel.Instance().getEntity(mProductId);
            product.setImageUrl(((kcProduct) pictureEvent.getSelf()).getImageUrl());
            CoreState.getBus().post(new ProductEditedEvent());
        }
    }

    /* Constructor */

    protected ProductsModel() {
        super();
    }

    /* Public */

    public static ProductsModel Instance() {
        // The instance is built on the first call, and every later call returns that same object.
        if (sInstance == null) {
            sInstance = new ProductsModel();
        }

        return sInstance;
    }

    // add price to product
    public boolean action_addPrice(int productId, kcPrice price) {
        // Returns false when the id is not cached or the price is null; otherwise it returns
        // whatever kcProduct.addPrice reports. Only the cached object changes, and no request is
        // sent.
        boolean success = false;
        kcProduct product = getEntity(productId);
        if (product != null && price != null) {
            success = true;
        }

        if (success) {
            success = product.addPrice(price);
        }

        return success;
    }

    // remove price from the product
    public boolean action_removePrice(int productId, kcPrice price) {
        // Mirrors action_addPrice. It returns false for an uncached id or a null price, and
        // otherwise returns kcProduct.removePrice's result, with no request sent.
        boolean success = false;
        kcProduct product = getEntity(productId);
        if (product != null && price != null) {
            success = true;
        }

        if (success) {
            success = product.removePrice(price);
        }

        return success;
    }

    public boolean action_updateProduct(final kcProduct product, final RpcEventProgressHelper.RpcEventHandler handler, int oldShelfId,
                                        UserModel userModel) {

        // A true result means only that the request was posted. Whether the update succeeded is
        // learned later in UpdateProductHandler. Pass oldShelfId 0 when the edit did not move the
        // product between shelves.
        boolean success = product != null;

        if (success) {
            rpcActionUpdateProduct action = new rpcActionUpdateProduct(product);
            rpcManager.Instance().postAction(action, true, null, new UpdateProductHandler(product, handler,
                    oldShelfId, userModel));
        }
        return success;
    }

    public boolean action_createProduct(kcProduct product, int shelfId, RpcEventProgressHelper.RpcEventHandler handler) {
        // The product must be flagged new and the shelf id must be positive. With shelfId 0, for
        // example, this returns false, posts nothing and does not touch the handler.
        boolean success = product != null && product.isNewProduct() && shelfId > 0;
        if (success) {
            rpcManager.Instance().postAction(new rpcActionCreateProduct(shelfId, product), true, null, new CreateProductHandler(product, handler));
        }
        return success;
    }

    public boolean action_addProductPicture(int product_id, Bitmap bitmap, RpcEventProgressHelper.RpcEventHandler handler){

        // A zero id or null bitmap is refused before any request is built.
        boolean success = product_id != 0 && bitmap != null;

        if(success){
            rpcActionAddProductPicture action = new rpcActionAddProductPicture(product_id, bitmap);
            rpcManager.Instance().postAction(action, true, null, new AddPictureHandler(product_id, handler));
        }
        else {
            // On refused input, the handler is passed to RpcEventProgressHelper.finish with a null
            // event instead of being left waiting. The other action methods leave the handler
            // untouched on bad input.
            RpcEventProgressHelper.finish(handler, null);
        }
        return success;
    }

    public boolean isVatInUse(@NonNull VatRate vatRate) {
        HashMap<Integer, kcProduct> products = getEntities();
        if (mEntities == null) {
            return false;
        }
        // A rate without an id returns false. Otherwise each cached product is checked in turn
        // until one carries this rate's id.
        final Integer vatId = vatRate.getId();
        if (vatId == null) return false;

        for (Map.Entry<Integer, kcProduct> product : products.entrySet()) {
            if (product.getValue().getVatId() == vatId) {
                return true;
            }
        }

        return false;
    }

    /**
     * Removes all products with shelf_id=shelfId from cache
     * @param shelfId removed shelf id
     */
    final void shelfRemoved(int shelfId) {
        // Matching products are gathered first and removed in a second loop, because removing from
        // mEntities while iterating its entry set would make the HashMap iterator throw
        // ConcurrentModificationException. Shelf objects are not changed here.
        final ArrayList<kcProduct> allProducts = new ArrayList<>();

        for (final Map.Entry<Integer, kcProduct> entry : mEntities.entrySet()) {
            final kcProduct product = entry.getValue();
            if (product != null && product.getShelfId() == shelfId) {
                allProducts.add(product);
            }
        }

        for (final kcProduct product : allProducts) {
            removeFromCache(product);
        }

        allProducts.clear();
    }

    /**
     * Remove item from local cache
     *
     * @param product product to remove
     * @return true if product existed and was successfully removed, false otherwise
     */
    final boolean removeFromCache(kcProduct product) {
        // Works on mEntities directly rather than through removeEntity. It returns false for a
        // null product or one whose id is not cached, so a second call on the same product returns
        // false.
        boolean result = product != null && mEntities.containsKey(product.getId());

        if (result) {
            mEntities.remove(product.getId());
        }

        return result;
    }

    @Override
    public final void addEntity(final kcProduct entity) {
        super.addEntity(entity);
    }

    @Override
    public final void removeEntity(final kcProduct entity) {
        super.removeEntity(entity);
    }

    /**
     * Holds the instance created lazily by Instance().
     */
    protected static ProductsModel sInstance;
}
