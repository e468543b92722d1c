/*
 * Parses a product JSON string into a ProductDetails that carries the given sku and the JSON's
 * productId. productId, price and title are read with getString, which throws JSONException when a
 * key is missing; the micro amount, currency code and description are optional.
 */
package unnamed;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProductDetails {

    public static final class Price {

        public static final Price NONE = new Price(0, "");

        public Price(long priceMicros, String priceCurrency) {
        }
    }

    public final String sku;
    public final String productId;

    public ProductDetails(String sku, String productId, String priceText, Price price, String title, String description) {
        this.sku = sku;
        this.productId = productId;
    }

    public static ProductDetails fromJson(String json, String sku) throws JSONException {
        JSONObject object = new JSONObject(json);
        String productId = object.getString("productId");

        String priceText = object.getString("price");
        // optLong gives 0 when the key is absent.
        long priceMicros = object.optLong("price_amount_micros");
        String priceCurrency = object.optString("price_currency_code");
        // A Price is built only when the micro amount is nonzero and the currency is non-empty.
        // For example, 0 micros with a currency set still yields the shared NONE.
        Price price = (priceMicros != 0 && !TextUtils.isEmpty(priceCurrency))
                ? new Price(priceMicros, priceCurrency)
                : Price.NONE;

        String title = object.getString("title");
        String description = object.optString("description");

        return new ProductDetails(sku, productId, priceText, price, title, description);

    }
}
