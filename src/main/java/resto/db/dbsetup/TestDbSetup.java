/*
 * Builds the shared fixture for database tests on top of RmsDbSetup. After the parent setup runs,
 * createAll adds users, then products, then restaurant sections with a table. Every created object
 * is kept in a field and returned by a getter, so tests work with the same instances the database
 * was filled with. The store hooks give the parent a bar store and a kitchen store tied to the
 * first non-deleted department. Users that have passwords are also recorded with their raw
 * passwords, so tests can recompute the SHA-1 digest their stored hashes were built from.
 */
package resto.db.dbsetup;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.back.store.ProductCategory;
import resto.back.store.ProductGroup;
import resto.back.store.Store;
import resto.back.store.TaxCategory;
import resto.chain.corporation.DepartmentEntity;
import resto.config.RestaurantSection;
import resto.config.Table;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.User;
import resto.front.card.Card;
import resto.security.passwords.RestoPasswordEncoder;
import resto.security.passwords.RestoPasswordEncoderUtils;
import resto.utils.ProductHelper;

/**
 * Класс хранит часто используемые в тестах объекты, заполняет базу часто используемыми в тестах
 * сущностями
 *
 */
public class TestDbSetup extends RmsDbSetup {
    private DepartmentEntity department;
    private Store storeBar;
    private Store storeKitchen;
    private TaxCategory taxCategory10;
    private TaxCategory taxCategory18;
    private ProductGroup productGroupKitchen;
    private ProductGroup productGroupBar;
    private Product productVodka;
    private Product productBeer;
    private Product productVodkaAndBeer;
    private Product productSauce;
    private Product productSandwich;
    private Product productBeerForSale;
    private Product productVodkaForSale;
    private User userWaiter;
    private User userBarman;
    private User userBackManager;
    private User userManager;
    private User userCashier;
    private User supplier;
    private User client;
    private User userWithSha1Password;
    private User userWithBCryptPassword;
    private User deletedUser;
    /**
     * Raw passwords keyed by the User objects created in createUsers. Only the back manager, the
     * SHA-1 user, the BCrypt user and the deleted user are put here; other users have no entry.
     */
    private Map<User, String> usersRawPasswords = new HashMap<>();

    private Product productBread;
    private Product productSausage;
    private Product productKetchup;
    private Product productMayonnaise;
    private ProductCategory categoryAlcohol;
    private ProductCategory categoryFood;
    private RestaurantSection restaurantSection;
    private RestaurantSection restaurantSectionBar;
    private Table table;

    @Override
    public void createAll(boolean full, boolean setupForTests) {
        super.createAll(full, setupForTests);
        createUsers();
        createProducts();
        createSectionsAndTables();
    }

    public DepartmentEntity getDepartment() {
        return department;
    }

    @Override
    public void createStores() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Takes the first element of the non-deleted department list, so an empty list makes
        // get(0) throw IndexOutOfBoundsException before any store is built.
        department = em.getAllNotDeletedCopy(DepartmentEntity.class).get(0).getDepartment();

        // Create store for bar
        storeBar = new Store(Guid.named("store_Склад Бар"), "1", "Склад Бар", "", department);
        storeKitchen = new Store(Guid.named("store_Склад кухня"), "2", "Склад Кухня", "", department);
    }

    public Store getStoreBar() {
        return storeBar;
    }

    public Store getStoreKitchen() {
        return storeKitchen;
    }

    @Override
    protected Store getStoreForBar() {
        return getStoreBar();
    }

    @Override
    protected Store getStoreForKitchen() {
        return getStoreKitchen();
    }

    protected void createUsers() {
        // Staff users are built with a role, a code and a card of the same digits. Only some of
        // them also get a login name and a password hash for the authentication tests.
        userWaiter = new User(Guid.named("user_Официант"), "Официант", roleWaiter, "1111", new Card("1111"), false, false, true,
                false);
        userWaiter.setLoginName("waiter");
        userBarman = new User(Guid.named("user_Бармен"), "Бармен", roleBarman, "2222", new Card("2222"), false, false, true, false);
        userBackManager = new User(Guid.named("user_Управляющий"), "Управляющий", roleBackManager, "3333", new Card("3333"), false, false,
                true, false);
        userBackManager.setLoginName("3333");
        // This hash comes from encodeRaw directly on the raw password, while the two BCrypt users
        // below hash a SHA-1 digest. Tests can therefore check both stored formats.
        userBackManager.setPasswordHash(RestoPasswordEncoder.encodeRaw("_123"));
        userManager = new User(Guid.named("user_Менеджер"), "Менеджер", roleManager, "4444", new Card("4444"), false, false, true, false);
        userCashier = new User(Guid.named("user_Кассир"), "Кассир", roleCashier, "5555", new Card("5555"), false, false, true, false);
        // Supplier and client have no role, code or card. They differ from each other and from the
        // staff users only in which boolean flag is true.
        supplier = new User(Guid.named("user_Поставщик"), "Поставщик", null, null, null, true, false, false, false);
        client = new User(Guid.named("user_Клиент"), "Клиент", null, null, null, false, true, false, false);
        userWithSha1Password = new User(Guid.named("user_userWithSha1Password"), "userWithSha1Password", roleBackManager, "6666",
                new Card("6666"), false, false, true, false);
        userWithSha1Password.setLoginName("userWithSha1Password");
        // Stores a bare SHA-1 digest of the raw password, so this user carries a plain SHA-1 hash
        // and no BCrypt one.
        userWithSha1Password.setPasswordHash(RestoPasswordEncoderUtils.encodeRawToSha1("weakPassword"));

        userWithBCryptPassword = new User(Guid.named("user_userWithBCryptPassword"), "userWithBCryptPassword", roleBackManager, "7777",
                new Card("7777"), false, false, true, false);
        userWithBCryptPassword.setLoginName("userWithBCryptPassword");
        String goodPasswordSha1Hash = RestoPasswordEncoderUtils.encodeRawToSha1("goodPassword");
        // The stored hash is the SHA-1-to-BCrypt encoder's result over the SHA-1 digest of
        // "goodPassword". The raw text never reaches BCrypt; getSha1PasswordHashForUser rebuilds
        // that same digest.
        userWithBCryptPassword.setPasswordHash(RestoPasswordEncoder.getSha1ToBCryptPasswordEncoder().encode(goodPasswordSha1Hash));

        deletedUser = new User(Guid.named("user_deletedUser"), "deletedUser", roleBackManager, "8888", new Card("8888"), false, false, true,
                false);
        deletedUser.setLoginName("deletedUser");
        String anotherGoodPasswordSha1Hash = RestoPasswordEncoderUtils.encodeRawToSha1("anotherGoodPassword");
        deletedUser.setPasswordHash(RestoPasswordEncoder.getSha1ToBCryptPasswordEncoder().encode(anotherGoodPasswordSha1Hash));
        // Hashed the same way as the BCrypt user but marked deleted, so tests can log in with a
        // valid password and still meet the deleted state.
        deletedUser.setDeleted(true);

        // Each raw password here must match the literal hashed for that user above. Otherwise
        // getSha1PasswordHashForUser returns a digest that doesn't match the stored hash.
        usersRawPasswords.put(userBackManager, "_123");
        usersRawPasswords.put(userWithSha1Password, "weakPassword");
        usersRawPasswords.put(userWithBCryptPassword, "goodPassword");
        usersRawPasswords.put(deletedUser, "anotherGoodPassword");
    }

    protected void createProducts() {
        // getOrCreateTaxCategory lets repeated setups reuse a category for the same rate instead
        // of building a new one.
        taxCategory10 = ProductHelper.getOrCreateTaxCategory(new BigDecimal(10));
        taxCategory18 = ProductHelper.getOrCreateTaxCategory(new BigDecimal(18));

        productGroupBar = new ProductGroup(null, "Продукты бар", TestDbSetup.nextProductNum(), true);
        productGroupKitchen = new ProductGroup(null, "Продукты кухня", TestDbSetup.nextProductNum(), true);
        // Both categories are built with fresh Guids and saved right away, before the products
        // that reference them are created.
        categoryAlcohol = new ProductCategory(Guid.next(), "Алкоголь");
        categoryAlcohol.save();
        categoryFood = new ProductCategory(Guid.next(), "Еда");
        categoryFood.save();

        // The kitchen products are accountable goods measured in kilograms or litres, each with an
        // estimated purchase price and a distinct code.
        productBread = Product.createAccountable(
                "Хлеб", measureUnitKg, TestDbSetup.nextProductNum());
        productBread.setPlaceType(getCookingPlaceKitchen());
        productBread.setParent(productGroupKitchen);
        productBread.setEstimatedPurchasePrice(new BigDecimal(50));
        productBread.setCode("1");
        productBread.setParent(productGroupKitchen);
        productBread.setTaxCategory(taxCategory18);
        productBread.setCategory(categoryFood);

        productSausage = Product.createAccountable(
                "Колбаса", measureUnitKg, TestDbSetup.nextProductNum());
        productSausage.setPlaceType(getCookingPlaceKitchen());
        productSausage.setParent(productGroupKitchen);
        productSausage.setEstimatedPurchasePrice(new BigDecimal(100));
        productSausage.setCode("2");
        productSausage.setParent(productGroupKitchen);
        productSausage.setTaxCategory(taxCategory10);
        productSausage.setCategory(categoryFood);

        productKetchup = Product.createAccountable(
                "Кетчуп", measureUnitLt, TestDbSetup.nextProductNum());
        productKetchup.setPlaceType(getCookingPlaceKitchen());
        productKetchup.setParent(productGroupKitchen);
        productKetchup.setEstimatedPurchasePrice(new BigDecimal(50));
        productKetchup.setCode("3");
        productKetchup.setTaxCategory(taxCategory10);
        productKetchup.setParent(productGroupKitchen);

        productMayonnaise = Product.createAccountable(
                "Майонез", measureUnitLt, TestDbSetup.nextProductNum());
        productMayonnaise.setEstimatedPurchasePrice(new BigDecimal(45));
        productMayonnaise.setPlaceType(getCookingPlaceKitchen());
        productMayonnaise.setCode("4");
        productMayonnaise.setParent(productGroupKitchen);

        // The bar goods vodka and beer are accountable items in litres. They hang under
        // productGroupBar with the bar cooking place and the alcohol category.
        productVodka = Product.createAccountable(
                "Водка", measureUnitLt, TestDbSetup.nextProductNum());
        productVodka.setParent(productGroupBar);
        productVodka.setEstimatedPurchasePrice(new BigDecimal(120));
        productVodka.setPlaceType(getCookingPlaceBar());
        productVodka.setCode("5");
        productVodka.setCategory(categoryAlcohol);

        productBeer = Product.createAccountable(
                "Пиво", measureUnitLt, TestDbSetup.nextProductNum());
        productBeer.setParent(productGroupBar);
        productBeer.setEstimatedPurchasePrice(new BigDecimal(20));
        productBeer.setPlaceType(getCookingPlaceBar());
        productBeer.setCode("6");
        productBeer.setCategory(categoryAlcohol);

        // The sauce is created as a prepared product and gets no purchase price or category. Its
        // code "8" is set further down, after the sandwich.
        productSauce = Product.createPrepared(
                "Соус Mix", measureUnitLt, TestDbSetup.nextProductNum());
        productSauce.setParent(productGroupKitchen);
        productSauce.setPlaceType(getCookingPlaceKitchen());

        // Dishes take their sale price and cooking place in the factory call: sandwich 300, the
        // vodka-and-beer mix 100, a beer mug 50 and a vodka shot 40.
        productSandwich = Product.createDish(
                "Сандвич", measureUnitLt, TestDbSetup.nextProductNum(), new BigDecimal(300), getCookingPlaceKitchen());
        productSandwich.setCode("7");
        productSandwich.setParent(productGroupKitchen);
        productSandwich.setCategory(categoryFood);
        productSauce.setCode("8");

        productVodkaAndBeer = Product.createDish(
                "Ерш", measureUnitLt, TestDbSetup.nextProductNum(), new BigDecimal(100), getCookingPlaceBar());
        productVodkaAndBeer.setParent(productGroupBar);
        productVodkaAndBeer.setCode("9");
        productVodkaAndBeer.setCategory(categoryAlcohol);

        productBeerForSale = Product.createDish(
                "Кружка пива", measureUnitLt, TestDbSetup.nextProductNum(), new BigDecimal(50), getCookingPlaceBar());
        productBeerForSale.setParent(productGroupBar);
        productBeerForSale.setCode("10");
        productBeerForSale.setCategory(categoryAlcohol);

        productVodkaForSale = Product.createDish(
                "Стопка водки", measureUnitLt, TestDbSetup.nextProductNum(), new BigDecimal(40), getCookingPlaceBar());
        productVodkaForSale.setParent(productGroupBar);
        productVodkaForSale.setCode("11");
        productVodkaForSale.setCategory(categoryAlcohol);
    }

    public TaxCategory getTaxCategory10() {
        return taxCategory10;
    }

    public TaxCategory getTaxCategory18() {
        return taxCategory18;
    }

    public ProductGroup getProductGroupKitchen() {
        return productGroupKitchen;
    }

    public ProductGroup getProductGroupBar() {
        return productGroupBar;
    }

    public Product getProductVodka() {
        return productVodka;
    }

    public Product getProductBeer() {
        return productBeer;
    }

    public Product getProductVodkaAndBeer() {
        return productVodkaAndBeer;
    }

    public Product getProductSauce() {
        return productSauce;
    }

    public Product getProductSandwich() {
        return productSandwich;
    }

    public Product getProductBeerForSale() {
        return productBeerForSale;
    }

    public Product getProductVodkaForSale() {
        return productVodkaForSale;
    }

    @NotNull
    public User getUserWaiter() {
        return userWaiter;
    }

    @NotNull
    public User getUserBarman() {
        return userBarman;
    }

    @NotNull
    public User getUserBackManager() {
        return userBackManager;
    }

    @NotNull
    public User getUserManager() {
        return userManager;
    }

    @NotNull
    public User getUserCashier() {
        return userCashier;
    }

    @NotNull
    public User getSupplier() {
        return supplier;
    }

    @NotNull
    public User getClient() {
        return client;
    }
    
    @NotNull
    public User getUserWithSha1Password() {
        return userWithSha1Password;
    }


    @NotNull
    public User getUserWithBCryptPassword() {
        return userWithBCryptPassword;
    }

    @NotNull
    public User getDeletedUser() {
        return deletedUser;
    }

    @NotNull
    public String getSha1PasswordHashForUser(@NotNull User user) {
        String hash = RestoPasswordEncoderUtils.encodeRawToSha1(usersRawPasswords.get(user));
        return hash;
    }

    public Product getProductBread() {
        return productBread;
    }

    public Product getProductSausage() {
        return productSausage;
    }

    public Product getProductKetchup() {
        return productKetchup;
    }

    public Product getProductMayonnaise() {
        return productMayonnaise;
    }

    public ProductCategory getCategoryAlcohol() {
        return categoryAlcohol;
    }

    public ProductCategory getCategoryFood() {
        return categoryFood;
    }

    /**
     * Derives a four-digit, zero-padded number from the count of all products the EntityManager
     * returns. For example, with 12 products the count plus one is 13 and the result is "0013".
     * Product groups take their numbers from this method too.
     */
    public static String nextProductNum() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        long num = 1 + em.getAll(Product.class).size();
        return String.format("%04d", num);
    }

    public void createSectionsAndTables() {
        // A main group is created only when the setup is not standalone. Both sections below read
        // getMainGroup, so this step must come before them.
        if (!standaloneRMS) {
            createGroup(true);
        }

        restaurantSection = new RestaurantSection(Guid.next(), "Секция 1", getMainGroup());
        // The single test table has 10 places and belongs to the first section. The bar section
        // below is created without any tables.
        table = new Table(Guid.next(), "Стол 1", 0);
        table.setPlacesNum(10);
        restaurantSection.addTable(table);

        restaurantSectionBar = new RestaurantSection(Guid.next(), "Бар", getMainGroup());
    }

    public RestaurantSection getRestaurantSection() {
        return restaurantSection;
    }

    public RestaurantSection getRestaurantSectionBar() {
        return restaurantSectionBar;
    }

    public Table getTable() {
        return table;
    }
}
