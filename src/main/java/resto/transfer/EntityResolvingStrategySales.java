/*
 * Sets up entity resolution for the sales data of one department. With useMappings it initialises
 * the mappings cache and registers mapping-based lookup for payment types, products and removal
 * types under their Sales keys. Without resolveUsers, users resolve to the cafe's system user.
 * loadConfig runs last, after all these registrations.
 */
package resto.transfer;

import com.google.common.base.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.chain.corporation.Department;
import resto.config.Conception;
import resto.front.CafeSetup;
import resto.front.User;
import resto.front.order.RemovalType;
import resto.front.payment.PaymentType;
import resto.index.ConstantFunction;
import resto.transfer.mappings.EntityMappingElementIdentifier;
import resto.transfer.mappings.PaymentTypeMappingElementIdentifier;
import resto.transfer.mappings.ProductMappingElementIdentifier;

public class EntityResolvingStrategySales extends EntityResolvingStrategy {

    // Standard orders
    public static final String SALES_PAYMENT_PAYMENT_TAPE = "Sales.Payment.PaymentType";
    public static final String SALES_PAYMENT_COUNTERPART = "Sales.Payment.Counterpart";
    public static final String SALES_REMOVAL_TYPE = "Sales.RemovalType";
    public static final String SALES_ORDER_PRODUCT = "Sales.Order.Product";
    public static final String SALES_ORDER_USER = "Sales.Order.User";

    // Z-reports
    public static final String SALES_SESSION_USER = "Sales.Session.User";

    /**
     * Stored as given and exposed through getDepartment; the constructor marks it as not null but
     * does not check it.
     */
    private final Department department;


    public EntityResolvingStrategySales(boolean useMappings, @Nullable Conception conception, @NotNull Department department, boolean resolveUsers) {
        super(conception);

        this.department = department;

        if (useMappings) {
            initMappingsCache();
            setStrategyForClass(SALES_PAYMENT_PAYMENT_TAPE, PaymentType.class, PaymentTypeMappingElementIdentifier.class, null);
            setStrategyForClass(SALES_ORDER_PRODUCT, Product.class, ProductMappingElementIdentifier.class, null);
            setStrategyForClass(SALES_REMOVAL_TYPE, RemovalType.class, EntityMappingElementIdentifier.class, null);
        }

        if (!resolveUsers) {
            // Both a default value and a constant-function strategy are set to the system user,
            // and each fetches it through CafeSetup.getCafe() separately.
            setDefaultValue(User.class, CafeSetup.getCafe().getSystemUser());
            setStrategyForClass(User.class, (Function) ConstantFunction.create(CafeSetup.getCafe().getSystemUser()));
        }
        loadConfig();


    }

    @NotNull
    public Department getDepartment() {
        return department;
    }
}
