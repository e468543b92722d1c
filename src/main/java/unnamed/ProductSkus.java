/*
 * Maps each product name to a read-only copy of its SKU strings; addSkus returns this so calls can
 * chain.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solovyev.android.checkout.Check;

public final class ProductSkus {
    public final Map<String, List<String>> skusByProduct = new HashMap();

    public ProductSkus addSkus(String product, List<String> skus) {
        Check.f(this.skusByProduct.get(product), "Products can't be changed");
        // Copies first, so later edits to the caller's list don't show here.
        this.skusByProduct.put(product, Collections.unmodifiableList(new ArrayList(skus)));
        return this;
    }
}
