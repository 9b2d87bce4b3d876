// Stand-in for the Tenjin attribution SDK (no attribution service is reached here): keeps what
// it is told.
package com.tenjin.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * connect() and transaction() only count calls or keep their arguments in public fields, where the
 * real SDK sends session and purchase events to Tenjin.
 */
public class TenjinSDK {
    private static TenjinSDK instance;
    public final String apiKey;
    public int connects;
    public final List<List<Object>> transactions = new ArrayList<>();

    private TenjinSDK(String apiKey) {
        this.apiKey = apiKey;
    }

    public static TenjinSDK getInstance(Context context, String apiKey) {
        if (instance == null || !instance.apiKey.equals(apiKey)) {
            instance = new TenjinSDK(apiKey);
        }
        return instance;
    }

    public void connect() {
        connects++;
    }

    public void transaction(String productName, String currencyCode, int quantity, double unitPrice,
                            String purchaseData, String dataSignature) {
        transactions.add(Arrays.asList(productName, currencyCode, quantity, unitPrice, purchaseData, dataSignature));
    }
}
