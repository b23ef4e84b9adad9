/*
 * Holds one shared order in progress. It tracks order lines, each a product, a price index and a
 * quantity, along with the card, signature, phone, tip, payment type and several transaction ids
 * gathered while paying. Items enter through addOrderItem, which merges repeats into one line and
 * posts an OrderUpdatedEvent on the CoreState bus after every change. calculateAmounts groups the
 * lines by VAT id and looks up each rate in the UserModel captured at construction. It yields
 * rounded gross, subtotal, tax and tip figures, which the gross getters and the double-transaction
 * check build on. clearOrderPad and resetTransactionDetails wipe per-order state and draw a fresh
 * client UUID, and reset drops the instance so the next Instance call builds a new one.
 */
package com.fenvevo.merchant.Models;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.events.OrderUpdatedEvent;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.merchant.serverdriven.model.LastTransaction;
import com.fenvevo.merchant.serverdriven.model.Params;
import com.fenvevo.merchant.util.BackendMoneyFormatUtils;
import com.fenvevo.merchant.util.BigDecimalUtils;
import com.fenvevo.merchant.util.LocalMoneyFormatUtils;
import com.fenvevo.merchant.util.MoneyUtils;
import com.fenvevo.readerlib.Devices.CardReaderDevice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderModel {
    /**
     * Marker VAT id: a single-line order whose product has it counts as terminal mode, and custom
     * items with it send no vat_id.
     */
    public static final int NO_VAT_ID = -1;
    /**
     * 5 * 1000 * 60 = 300000 ms; a matching successful payment newer than this counts as a double
     * transaction.
     */
    public static final int DOUBLE_TRANSACTION_THRESHOLD_MS = 5 * 1000 * 60; // 5 Minutes

    /**
     * Builds the instance on first use and returns the same one until reset is called.
     */
    public static OrderModel Instance() {
        if (sInstance == null)
            sInstance = new OrderModel();

        return sInstance;
    }

    /**
     * The next Instance call builds a fresh order, with a new UserModel lookup and a new client
     * id.
     */
    public static void reset() {
        sInstance = null;
    }
    private static OrderModel sInstance;
    private final UserModel mUserModel;
    private String mCustomerPhone;
    private CardReaderDevice.CardInfo mCardInfo;
    private JSONObject mSignature;
    /**
     * Lines keep insertion order; addOrderItem reuses an existing line for the same product id and
     * price index instead of adding a second one.
     */
    private ArrayList<ProductOrderItem> mOrderPad = new ArrayList<ProductOrderItem>();
    /**
     * Decremented before each use, so successive custom items get ids -1, -2, -3; clearOrderPad
     * restarts it at 0.
     */
    private int mCustomItemId;
    /**
     * -1 means no payment type chosen; the constructor, clearOrderPad and resetTransactionDetails
     * all set it back to -1.
     */
    private int mPaymentType;
    private String mMerchantCode;
    @Deprecated
    private String mTransactionCode;
    private String mServerTransactionId;
    private Transaction mTransaction;
    /**
     * A new random UUID is drawn at construction and on every order or transaction reset, so each
     * attempt carries its own id.
     */
    private String mClientUniqueTransactionId;
    /**
     * Starts as an empty string, but resetServerTransactionDetails sets it to null, so
     * getTransactionId can return either.
     */
    private String mTransactionUniqueId;
    private Params mPassThroughParams;
    private String mTxGatewayTransactionId;
    private boolean mSkipSuccessScreen;
    private BigDecimal mTipAmount;

    private OrderModel(){
        // Captured once; a different UserModel in CoreState is only picked up after reset and a
        // new Instance call.
        mUserModel = CoreState.Instance().get(UserModel.class);
        mTransactionUniqueId = "";
        resetClientUniqueTransactionId();
        mPaymentType = -1;
    }

    private void resetClientUniqueTransactionId() {
        mClientUniqueTransactionId = UUID.randomUUID().toString();
    }

    private void setPassThroughParams(Params params) {
        this.mPassThroughParams = params;
    }

    public void addOrderItem(kcProduct product, int priceIndex) {
        addOrderItem(product, priceIndex, 1);
    }

    /**
     * Goes through the lazy getter, so the first call also creates the Params holder.
     */
    public void addPassThroughParams(Map<String, Object> data) {
        getPassThroughParams().put(data);
    }

    /**
     * Two passes: first bucket the lines by VAT id, then for each bucket sum the net balances and
     * the gross prices. Section tax is the gross sum minus the rounded net sum, the gross total is
     * the sum of the gross sums, and the subtotal is gross minus tax. For example, if
     * calculateGrossPrice turns net 10.00 into 11.90, the tax is 1.90 and the subtotal is 10.00.
     * An empty pad gives zeros plus the tip.
     */
    public kcAmountDetails calculateAmounts() {
        Map<Integer, List<ProductOrderItem>> map = new HashMap<Integer, List<ProductOrderItem>>();

        for (ProductOrderItem poi : mOrderPad) {
            int vatID = poi.getProduct().getVatId();
            List<ProductOrderItem> items = map.get(vatID);
            if (items == null) {
                items = new ArrayList<ProductOrderItem>();
                map.put(vatID, items);
            }
            items.add(poi);
        }

        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal taxAmount = BigDecimal.ZERO;
        for (Map.Entry<Integer, List<ProductOrderItem>> listEntry : map.entrySet()) {
            final int vatId = listEntry.getKey();
            // When no rate is found for the id, gross equals net, so that bucket adds no tax
            // beyond the rounding of net.
            final VatRate rate = mUserModel.getVatRate(vatId);
            BigDecimal section_net_sum = BigDecimal.ZERO;
            BigDecimal section_gross_sum = BigDecimal.ZERO;
            final List<ProductOrderItem> items = listEntry.getValue();
            for (ProductOrderItem item : items) {
                final BigDecimal netBalance = item.getNetBalance();
                final BigDecimal gross_amount_from_section = rate == null ? netBalance : MoneyUtils.calculateGrossPrice(netBalance, rate.getRateValue());

                section_net_sum = section_net_sum.add(netBalance);
                section_gross_sum = section_gross_sum.add(gross_amount_from_section);
            }

            // Only the net sum is rounded here; the gross sum stays unrounded, so any rounding
            // difference lands in the tax.
            final BigDecimal section_tax = section_gross_sum.subtract(LocalMoneyFormatUtils.roundAmount(section_net_sum));

            taxAmount = taxAmount.add(section_tax);
            totalAmount = totalAmount.add(section_gross_sum);
        }
        // The tip is kept out of gross and subtotal, and a null tip becomes zero; kcAmountDetails
        // then rounds all four figures.
        return new kcAmountDetails(totalAmount, totalAmount.subtract(taxAmount), taxAmount, mTipAmount == null ? BigDecimal.ZERO : mTipAmount);
    }

    public void clearCardAndCustomerData() {
        setCardInfo(null);
        setSignature(null);
        setCustomerPhone(null);
    }

    /**
     * Full reset for a new order: it zeroes the tip (posting an update only if the tip changed)
     * and restarts custom ids. The server transaction fields stay as they are;
     * resetServerTransactionDetails clears those.
     */
    public void clearOrderPad() {
        mOrderPad.clear();
        setTipAmount(BigDecimal.ZERO);
        clearCardAndCustomerData();
        mCustomItemId = 0;
        mPaymentType = -1;
        resetClientUniqueTransactionId();
        resetPassThroughParams();
    }

    public String formatAmount(BigDecimal price) {
        return LocalMoneyFormatUtils.formatAmount(price, getCurrency());
    }

    public CardReaderDevice.CardInfo getCardInfo() {
        return mCardInfo;
    }

    public String getClientUniqueTransactionId() {
        return mClientUniqueTransactionId;
    }

    public int getCount() {
        return mOrderPad.size();
    }

    public String getCurrency() {
        return mUserModel.getServerCurrencyCode();
    }

    public String getCustomerPhone() {
        return mCustomerPhone;
    }

    public String getGross() {
        // Recomputes every amount on each call; nothing is cached.
        final BigDecimal price = calculateAmounts().grossAmount();
        return LocalMoneyFormatUtils.formatAmount(price, getCurrency());
    }

    public BigDecimal getGrossAmount() {
        return calculateAmounts().grossAmount();
    }

    /**
     * Returns null rather than an empty array when no custom item has a positive quantity. vat_id
     * is left out for 0 and NO_VAT_ID.
     */
    public Object getJsonCustomItems() {
        JSONArray array = null;
        JSONObject object;
        for (ProductOrderItem poi : mOrderPad) {
            final int quantity = poi.getQuantity();
            if (quantity > 0) {
                final kcProduct product = poi.getProduct();
                if (product.isCustomItem()) {
                    object = new JSONObject();
                    jsonUtil.setString(object, "title", product.getTitle());
                    // The amount is the unit net price at index 0, whatever the line's price
                    // index, formatted to five digits; the quantity is sent separately.
                    jsonUtil.setString(object, "amount", BackendMoneyFormatUtils.getStandard5DigitNF().format(product.getNetBalance(0)));
                    if (product.getVatId() != 0 && product.getVatId() != NO_VAT_ID) {
                        jsonUtil.setInt(object, "vat_id", product.getVatId());
                    }
                    jsonUtil.setInt(object, "quantity", quantity);
                    if (array == null) {
                        array = new JSONArray();
                    }
                    array.put(object);
                }
            }
        }
        return array;
    }

    /**
     * Only non-custom lines with a positive quantity are listed, by price id; the method returns
     * null when there are none.
     */
    public Object getJsonPriceIds() {
        JSONArray array = null;
        JSONObject object;

        for (ProductOrderItem poi : mOrderPad) {
            final int quantity = poi.getQuantity();
            if (quantity > 0 && !poi.getProduct().isCustomItem()) {
                object = new JSONObject();
                jsonUtil.setInt(object, "id", poi.getPriceId());
                jsonUtil.setInt(object, "quantity", quantity);
                if (array == null) {
                    array = new JSONArray();
                }
                array.put(object);
            }
        }
        return array;
    }

    public String getMerchantCode() {
        return mMerchantCode;
    }

    public ProductOrderItem getOrderItem(int position) {
        return mOrderPad.get(position);
    }

    /**
     * Never returns null; after resetPassThroughParams the next call starts from an empty Params.
     */
    public Params getPassThroughParams(){
        if (null == mPassThroughParams){
            mPassThroughParams = new Params();
        }

        return mPassThroughParams;
    }
    public int getPaymentType() {
        return mPaymentType;
    }

    public String getServerTransactionId() {
        return mServerTransactionId;
    }
    public JSONObject getSignature() {
        return mSignature;
    }

    public int getTotalItemCount() {
        int count = 0;
        for (ProductOrderItem order : mOrderPad) {
            count += order.getQuantity();
        }
        return count;
    }
    public Transaction getTransaction() {
        return mTransaction;
    }
    @Deprecated
    public String getTransactionCode() {
        return mTransactionCode;
    }
    public String getTransactionId() {
        return mTransactionUniqueId;
    }

    public String getTxGatewayTransactionId() {
        return mTxGatewayTransactionId;
    }

    /**
     * Returns true only if every check passes: the prior payment succeeded, the rounded gross
     * matches its amount, the current card number ends with its last four digits, and its
     * timestamp is no older than five minutes. A payment four minutes ago passes; one six minutes
     * ago fails. Card info must already be set once the earlier checks pass.
     */
    public boolean isDoubleTransaction(final LastTransaction lastTransaction) {
        if (lastTransaction == null || lastTransaction.getLast4Digits() == null)
            return false;

        if (lastTransaction.getStatus() != TransactionStatus.SUCCESSFUL.getCode())
            return false;

        if (!BigDecimalUtils.equals(calculateAmounts().grossAmount(), lastTransaction.getAmount()))
            return false;

        if (!getCardInfo().getCard().endsWith(lastTransaction.getLast4Digits()))
            return false;

        final Calendar cal = Calendar.getInstance();
        // Cutoff = now minus 300000 ms; anything strictly before it is too old.
        cal.add(Calendar.MILLISECOND, -DOUBLE_TRANSACTION_THRESHOLD_MS);

        if (lastTransaction.getTimeStamp().before(cal.getTime()))
            return false;

        return true;
    }

    /**
     * True only for exactly one line whose product carries NO_VAT_ID.
     */
    public boolean isOrderFromTerminalMode() {
        return mOrderPad.size() == 1 && mOrderPad.get(0).getProduct().getVatId() == OrderModel.NO_VAT_ID;
    }
    public void resetPassThroughParams(){
        setPassThroughParams(null);
    }

    /**
     * Clears only the ids returned by the server; lines, card data and the client id stay. The
     * transaction unique id becomes null, not "".
     */
    public void resetServerTransactionDetails() {
        mServerTransactionId = null;
        mTransactionCode = null;
        mTransaction = null;
        mTransactionUniqueId = null;
    }

    /**
     * Keeps the lines and the tip, while the next payment attempt gets a new client id and empty
     * pass-through params.
     */
    public void resetTransactionDetails() {
        mPaymentType = -1;
        clearCardAndCustomerData();
        resetClientUniqueTransactionId();
        resetPassThroughParams();
    }
    /**
     * Called by addOrderItem and by setTipAmount when the tip changes.
     */
    public void sendOrderUpdateEvent() {
        CoreState.getBus().post(new OrderUpdatedEvent());
    }
    public void setCardInfo(CardReaderDevice.CardInfo cardInfo) {
        mCardInfo = cardInfo;
    }
    public void setCustomerPhone(String phone) {
        mCustomerPhone = phone;
    }
    public void setMerchantCode(String merchantCode) {
        mMerchantCode = merchantCode;
    }
    public void setPaymentType(int paymentType) {
        mPaymentType = paymentType;
    }
    public void setServerTransactionId(String transactionId) {
        mServerTransactionId = transactionId;
    }
    public void setSignature(JSONObject signature) {
        mSignature = signature;
    }
    public void setSkipSuccessScreen(boolean skipSuccessScreen) {
        mSkipSuccessScreen = skipSuccessScreen;
    }
    public void setTipAmount(BigDecimal tipAmount) {
        // Posts an update only when the value actually differs according to
        // BigDecimalUtils.equals.
        if (!BigDecimalUtils.equals(mTipAmount, tipAmount)) {
            mTipAmount = tipAmount;
            sendOrderUpdateEvent();
            new StringBuilder("tip amount change: ").append(tipAmount);
        }
    }

    public void setTransaction(Transaction transaction) {
        mTransaction = transaction;
    }
    @Deprecated
    public void setTransactionCode(String transactionCode) {
        mTransactionCode = transactionCode;
    }
    public void setTransactionId(String transactionId) {
        mTransactionUniqueId = transactionId;
    }
    public void setTxGatewayTransactionId(String txGatewayTransactionId) {
        this.mTxGatewayTransactionId = txGatewayTransactionId;
    }
    public boolean skipSuccessScreen() {
        return mSkipSuccessScreen;
    }
    /**
     * Adds change to the line for this product and price index. A negative change that takes the
     * quantity to 0 or below removes the line and returns true; otherwise the quantity is
     * adjusted. A zero or positive change creates the line if it is missing, even with quantity 0.
     * An update event is posted in every case. Examples: quantity 2 with change -3 gives max(0,
     * -1) = 0, so the line is removed; change -1 leaves 1.
     */
    public boolean addOrderItem(kcProduct prod, int price_index, int change) {
        if (prod.isCustomItem()) {
            // Custom products get a new negative id on every call, so each call makes a separate
            // line. A negative change for a custom product finds no line and does nothing. This
            // mutates the caller's product.
            final int nid = --mCustomItemId;
            prod.setId(nid);
        }

        ProductOrderItem item = getOrderItem(prod, price_index);

        boolean remove = false;
        if (change < 0) {
            if (item != null) {
                final int max = Math.max(0, item.getQuantity() + change);
                if (max == 0) {
                    final int size = mOrderPad.size();
                    // Scans from the end and stops at the first match, removing the single line
                    // kept for this key.
                    for (int index = size; !remove && --index >= 0; ) {
                        item = mOrderPad.get(index);
                        if (item.equals(prod, price_index)) {
                            mOrderPad.remove(index);
                            remove = true;
                        }
                    }
                } else {
                    item.addQuantity(change);
                }
            }
        } else {
            if (item == null) {
                item = new ProductOrderItem(prod, price_index);
                mOrderPad.add(item);
            }
            item.addQuantity(change);
        }

        sendOrderUpdateEvent();

        return remove;
    }
    /**
     * Sums across all lines with this product id, so different price indices of one product are
     * counted together.
     */
    public int getCount(kcProduct product) {
        int count = 0;
        for (ProductOrderItem order : mOrderPad) {
            if (product.getId() == order.getProduct().getId()) {
                count += order.getQuantity();
            }
        }
        return count;
    }

    /**
     * Linear search by product id and price index; a null product yields null.
     */
    private ProductOrderItem getOrderItem(kcProduct prod, int price_index) {
        ProductOrderItem item = null;
        if (prod != null) {
            final int size = mOrderPad.size();
            for (int index = -1; ++index < size; ) {
                item = mOrderPad.get(index);
                if (item.equals(prod, price_index)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Immutable snapshot; each figure is rounded once, at construction, to the decimal places
     * LocalMoneyFormatUtils reports.
     */
    public static class kcAmountDetails {

        private final BigDecimal mGrossAmount;
        private final BigDecimal mSubTotalAmount;
        private final BigDecimal mTaxAmount;
        private final BigDecimal mTipAmount;

        public kcAmountDetails(BigDecimal grossAmount, BigDecimal subTotalAmount, BigDecimal taxAmount, BigDecimal tipAmount) {
            this(grossAmount, subTotalAmount, taxAmount, tipAmount, LocalMoneyFormatUtils.getDecimalPlaces());
        }

        private kcAmountDetails(BigDecimal grossAmount, BigDecimal subTotalAmount, BigDecimal taxAmount, BigDecimal tipAmount,
                                int numberOfDecimalPlaces) {

            this.mGrossAmount = LocalMoneyFormatUtils.roundAmount(grossAmount, numberOfDecimalPlaces);
            this.mSubTotalAmount = LocalMoneyFormatUtils.roundAmount(subTotalAmount, numberOfDecimalPlaces);
            this.mTaxAmount = LocalMoneyFormatUtils.roundAmount(taxAmount, numberOfDecimalPlaces);
            this.mTipAmount = LocalMoneyFormatUtils.roundAmount(tipAmount, numberOfDecimalPlaces);
        }

        public BigDecimal grossAmount() {
            return mGrossAmount;
        }

        public BigDecimal subTotalAmount() {
            return mSubTotalAmount;
        }

        public BigDecimal taxAmount() {
            return mTaxAmount;
        }

        public BigDecimal tipAmount() {
            return mTipAmount;
        }

        /**
         * Adds two already-rounded values, e.g. gross 11.90 + tip 1.00 = 12.90.
         */
        public BigDecimal totalAmount() {
            return grossAmount().add(tipAmount());
        }
    }
    /**
     * Product and price index are fixed for the life of the line; the quantity starts at 0 and
     * changes only through addQuantity.
     */
    public static class ProductOrderItem {
        private final kcProduct mProduct;
        private final int mPriceIndex;
        private int mQuantity;
        public ProductOrderItem(kcProduct product, int price_index) {
            mProduct = product;
            mPriceIndex = price_index;
        }
        public void addQuantity(int q) {
            mQuantity += q;
        }
        /**
         * Matches by product id and price index, not by object identity; this two-argument
         * overload is separate from Object.equals.
         */
        public boolean equals(kcProduct product, int price_index) {
            return (price_index == mPriceIndex) && (product.getId() == getProduct().getId());
        }

        public String getLabel() {
            return mProduct.getPriceLabelOnly(mPriceIndex);
        }
        BigDecimal getNetBalance() {
            // Unit net price at this index times the quantity, e.g. 2.50 × 3 = 7.50.
            return mProduct.getNetBalance(mPriceIndex).multiply(new BigDecimal(mQuantity));
        }
        public int getPriceId() {
            return mProduct.getPriceIdFrom(mPriceIndex);
        }
        public int getPriceIndex() {
            return mPriceIndex;
        }
        public kcProduct getProduct() {
            return mProduct;
        }
        public int getQuantity() {
            return mQuantity;
        }
    }
}
