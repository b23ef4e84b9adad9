/*
 * Holds the details of one transaction: card, purchased products, codes, amounts, currency,
 * status, payment type, entry mode and installment count. It is parcelable, as are its nested Card
 * and Product types. Nullable numbers are written as a presence byte followed by the value only
 * when present. The reading constructors must therefore consume fields in exactly the order and
 * shape the writers produce. Any field added to or moved in one side must be changed identically
 * on the other.
 */
package com.fenvevo.merchant.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class TransactionInfo implements Parcelable {
    public Double getAmount() {
        return mAmount;
    }

    public Card getCard() {
        return mCard;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public String getEntryMode() {
        return mEntryMode;
    }

    public String getForeignTransactionId() {
        return mForeignTransactionId;
    }

    public Integer getInstallments() {
        return mInstallments;
    }

    public String getMerchantCode() {
        return mMerchantCode;
    }

    public String getPaymentType() {
        return mPaymentType;
    }

    public List<Product> getProducts() {
        return mProducts;
    }

    public String getStatus() {
        return mStatus;
    }

    public Double getTipAmount() {
        return mTipAmount;
    }

    public String getTransactionCode() {
        return mTransactionCode;
    }

    public Double getVatAmount() {
        return mVatAmount;
    }

    @Override
    public String toString() {
        return "TransactionInfo{" +
                "card=" + mCard +
                ", products=" + mProducts +
                ", transactionCode='" + mTransactionCode + '\'' +
                ", foreignTransactionId='" + mForeignTransactionId + '\'' +
                ", merchantCode='" + mMerchantCode + '\'' +
                ", amount=" + mAmount +
                ", tipAmount=" + mTipAmount +
                ", vatAmount=" + mVatAmount +
                ", currency='" + mCurrency + '\'' +
                ", status='" + mStatus + '\'' +
                ", paymentType='" + mPaymentType + '\'' +
                ", entryMode='" + mEntryMode + '\'' +
                ", installments=" + mInstallments +
                '}';
    }

    public static class Card implements Parcelable {
        /**
         * Gson reads this field from the JSON key last_4_digits. No other field in this file
         * carries its own JSON name.
         */
        @SerializedName("last_4_digits")String mLast4Digits;
        String mType;

        public String getLast4Digits() {
            return mLast4Digits;
        }

        public String getType() {
            return mType;
        }

        @Override
        public String toString() {
            return "Card{" +
                    "last4Digits='" + mLast4Digits + '\'' +
                    ", type='" + mType + '\'' +
                    '}';
        }

        /**
         * This reads the two strings in the same order writeToParcel writes them.
         */
        protected Card(Parcel in) {
            mLast4Digits = in.readString();
            mType = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mLast4Digits);
            dest.writeString(mType);
        }

        public static final Creator<Card> CREATOR = new Creator<Card>() {
            @Override
            public Card createFromParcel(Parcel in) {
                return new Card(in);
            }

            @Override
            public Card[] newArray(int size) {
                return new Card[size];
            }
        };
    }

    /**
     * One purchased line item. Its price and quantity are nullable, and each is parceled as a
     * presence byte followed by the value when present.
     */
    private static class Product implements Parcelable {


        public String getName() {
            return mName;
        }

        public Double getPrice() {
            return mPrice;
        }

        public Integer getQuantity() {
            return mQuantity;
        }

        @Override
        public String toString() {
            return "Product{" +
                    "name='" + mName + '\'' +
                    ", price=" + mPrice +
                    ", quantity=" + mQuantity +
                    '}';
        }

        String mName;
        Double mPrice;
        Integer mQuantity;

        protected Product(Parcel in) {
            mName = in.readString();
            // A 0 byte means no price follows. Any other byte means a double comes next, so the
            // reader must skip the readDouble when the byte is 0.
            if (in.readByte() == 0) {
                mPrice = null;
            } else {
                mPrice = in.readDouble();
            }
            if (in.readByte() == 0) {
                mQuantity = null;
            } else {
                mQuantity = in.readInt();
            }
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mName);
            if (mPrice == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeDouble(mPrice);
            }
            if (mQuantity == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(mQuantity);
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Product> CREATOR = new Creator<Product>() {
            @Override
            public Product createFromParcel(Parcel in) {
                return new Product(in);
            }

            @Override
            public Product[] newArray(int size) {
                return new Product[size];
            }
        };
    }

    Card mCard;
    List<Product> mProducts;
    String mTransactionCode;
    String mForeignTransactionId;
    String mMerchantCode;
    Double mAmount;
    Double mTipAmount;
    Double mVatAmount;
    String mCurrency;
    String mStatus;
    String mPaymentType;
    String mEntryMode;
    Integer mInstallments;

    protected TransactionInfo(Parcel in) {
        // The card is read with readValue, so a null card written by writeValue comes back as
        // null. The Card class loader lets the parcel rebuild the nested Parcelable.
        mCard = (Card) in.readValue(Card.class.getClassLoader());
        // A 0x01 byte means a list follows and is read into a new ArrayList. Any other byte leaves
        // mProducts null, so a null list and an empty list stay distinct across parceling.
        if (in.readByte() == 0x01) {
            mProducts = new ArrayList<>();
            in.readList(mProducts, Product.class.getClassLoader());
        } else {
            mProducts = null;
        }
        mTransactionCode = in.readString();
        mForeignTransactionId = in.readString();
        mMerchantCode = in.readString();
        // The three amounts use the same pattern: 0 means null, and otherwise a double follows. An
        // amount of 12.5, for example, is written as byte 1 followed by 12.5, and a null tip as a
        // single 0 byte.
        if (in.readByte() == 0) {
            mAmount = null;
        } else {
            mAmount = in.readDouble();
        }
        if (in.readByte() == 0) {
            mTipAmount = null;
        } else {
            mTipAmount = in.readDouble();
        }
        if (in.readByte() == 0) {
            mVatAmount = null;
        } else {
            mVatAmount = in.readDouble();
        }
        mCurrency = in.readString();
        mStatus = in.readString();
        mPaymentType = in.readString();
        mEntryMode = in.readString();
        // The installment count is last in the parcel: a presence byte, then an int when present.
        if (in.readByte() == 0) {
            mInstallments = null;
        } else {
            mInstallments = in.readInt();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(mCard);
        // The list's presence byte is written before the list itself, matching what the reading
        // constructor expects.
        if (mProducts == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(mProducts);
        }
        dest.writeString(mTransactionCode);
        dest.writeString(mForeignTransactionId);
        dest.writeString(mMerchantCode);
        if (mAmount == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeDouble(mAmount);
        }
        if (mTipAmount == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeDouble(mTipAmount);
        }
        if (mVatAmount == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeDouble(mVatAmount);
        }
        dest.writeString(mCurrency);
        dest.writeString(mStatus);
        dest.writeString(mPaymentType);
        dest.writeString(mEntryMode);
        if (mInstallments == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(mInstallments);
        }
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<TransactionInfo> CREATOR = new Parcelable.Creator<TransactionInfo>() {
        @Override
        public TransactionInfo createFromParcel(Parcel in) {
            return new TransactionInfo(in);
        }

        @Override
        public TransactionInfo[] newArray(int size) {
            return new TransactionInfo[size];
        }
    };
}
