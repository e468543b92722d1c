package unnamed;

/**
 * Billing configuration part (Billing.e.c(Checkout, Executor)): an inventory to answer purchase
 * queries when the store cannot. The app configures none (the method returns null), so billing
 * only ever answers from the store.
 */
public interface InventoryListener {
}
