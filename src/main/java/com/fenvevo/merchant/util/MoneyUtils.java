package com.fenvevo.merchant.util;

import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.helpers.VatRateHelper;

import java.math.BigDecimal;

public class MoneyUtils {

    public static BigDecimal calculateDisplayPrice(BigDecimal netPrice, int vatRateId, UserModel userModel) {
        final BigDecimal vatRate = VatRateHelper.getVatRate(vatRateId, userModel);
        return calculateDisplayPrice(netPrice, vatRate, userModel);
    }

    /**
     * Gets the price to display to the user
     *
     * @param netPrice  net price of a product
     * @param vatRate   vatRate of the product
     * @param userModel Userdata for this user
     * @return price to display (gross or net)
     */
    private static BigDecimal calculateDisplayPrice(BigDecimal netPrice, BigDecimal vatRate, UserModel userModel) {
        final boolean isVatEnabled = userModel.getServerSetting_IncludingVat();
        return calculateDisplayPrice(netPrice, vatRate, isVatEnabled);
    }

    /**
     * Gets the price to display to the user
     *
     * @param netPrice          net price of a product
     * @param vatRate           vatRate of the product
     * @param isVatEnabledForMe is vat enabled to this user
     * @return price to display (gross or net)
     */
    static BigDecimal calculateDisplayPrice(BigDecimal netPrice, BigDecimal vatRate, boolean isVatEnabledForMe) {
        return isVatEnabledForMe ?
                calculateGrossPrice(netPrice, vatRate) :
                netPrice;
    }

    public static BigDecimal calculateGrossPrice(BigDecimal netPrice, BigDecimal vatRate) {
        return BigDecimalUtils.multiply(netPrice, BigDecimal.ONE.add(vatRate));
    }

    public static BigDecimal calculateNetPrice(BigDecimal grossPrice, int vatRateId, UserModel userModel) {
        final BigDecimal vatRate = VatRateHelper.getVatRate(vatRateId, userModel);
        return calculateNetPrice(grossPrice, vatRate);
    }

    public static BigDecimal calculateNetPrice(BigDecimal grossPrice, BigDecimal vatRate) {
        return BigDecimalUtils.divide(grossPrice, BigDecimal.ONE.add(vatRate));
    }
}
