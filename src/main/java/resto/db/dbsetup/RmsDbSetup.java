/*
 * Initial database contents of a single restaurant (RMS) installation. On top of the base setup
 * it builds the corporation and the two cooking place types (kitchen and bar). A standalone RMS
 * (no chain node, not registered, replication off) also gets the legal person and department under
 * the corporation, binds the department to the current server node and gets a kitchen store and a
 * bar store, a main group with a bar section and a hall section, the default tables of both sections, the
 * default cooking place routing of the group, and the records its own jobs read: pay-in/out types,
 * auto-addition, delivery restriction, auto-assign and delivery confirmation settings and the
 * budget accounts; an RMS that replicates with a chain receives them from the chain at its
 * registration and replication. Subclasses (test fixtures) may replace the stores through
 * createStores and the two store hooks.
 */
package resto.db.dbsetup;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.back.store.Store;
import resto.chain.corporation.Corporation;
import resto.chain.corporation.Department;
import resto.chain.corporation.JurPerson;
import resto.config.CookingPlaceType;
import resto.config.CookingPlaceTypeSettings;
import resto.config.Group;
import resto.config.RestaurantSection;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.front.CafeSetup;
import resto.localization.generated.RestoDbSetupResources;
import resto.replication.ServerInstance;

public class RmsDbSetup extends DbSetupImpl {
    /** Default cooking time of the created cooking place types, in milliseconds (15 minutes). */
    private static final int DEFAULT_COOKING_TIME_MILLIS = 15 * 60 * 1000;

    /**
     * True when the server is a standalone restaurant: not a chain, no chain node, not registered
     * in a chain and replication off. Set at the start of createAll; an RMS that replicates with a
     * chain receives its department, stores, groups and sections from the chain, so they are not
     * created here.
     */
    protected boolean standaloneRMS;

    private Corporation corporation;
    private JurPerson jurPerson;
    private Department department;

    private CookingPlaceType cookingPlaceKitchen;
    private CookingPlaceType cookingPlaceBar;

    private Store storeKitchen;
    private Store storeBar;

    private Group mainGroup;
    private RestaurantSection sectionBar;
    private RestaurantSection sectionRoom;

    public String getId() {
        return "rms";
    }

    @Override
    public void createAll(boolean createAssemblyCharts, boolean setupForTests) {
        ServerInstance serverInstance = ServerInstance.getCurrentUnsafe();
        standaloneRMS = (serverInstance == null || serverInstance.isStandaloneRms())
                && !RestoServiceLocator.get(RestoProperties.class).isEffectivelyEnableReplication();

        super.createAll(createAssemblyCharts, setupForTests);

        createCookingPlaceTypes();

        if (standaloneRMS) {
            createStores();
            createGroup(true);
            createRestaurantSections(mainGroup);
            createPayInOuts(CafeSetup.getCafe().getAccounts());
            createAutoAdditionSettings();
            createDeliveryRestrictions();
            createAutoAssignProperties();
            createDeliveryConfirmationSettings();
            createBudgetAccounts();
        }
    }

    /**
     * Corporation; on a standalone RMS also its single legal person and the department of this
     * restaurant, which becomes the department of the current server node.
     */
    @Override
    public void createCorporation() {
        corporation = new Corporation(
                Guid.next(),
                RestoDbSetupResources.DbSetup_CorporationName,
                newDefaultCurrency(),
                newDefaultDateFormatSettings());
        updatePdpSettingsUsingRegionalSettings(corporation);
        if (!standaloneRMS) {
            return;
        }

        jurPerson = new JurPerson(Guid.next(), RestoDbSetupResources.DbSetup_CorporationName, corporation);

        department = new Department(Guid.next(), RestoDbSetupResources.DbSetup_CorporationName, jurPerson);
        department.save();

        ServerInstance serverInstance = ServerInstance.getCurrentUnsafe();
        if (serverInstance != null) {
            serverInstance.setDepartment(department);
        }
    }

    /** Creates and saves the kitchen and bar cooking place types. */
    protected void createCookingPlaceTypes() {
        cookingPlaceKitchen = new CookingPlaceType(Guid.next(), "Кухня", DEFAULT_COOKING_TIME_MILLIS);
        cookingPlaceKitchen.save();
        cookingPlaceBar = new CookingPlaceType(Guid.next(), "Бар", DEFAULT_COOKING_TIME_MILLIS);
        cookingPlaceBar.save();
    }

    /** Creates one store for the kitchen and one for the bar, both in the restaurant department. */
    public void createStores() {
        storeKitchen = new Store(Guid.next(), "1", "Склад Кухня", "", department);
        storeBar = new Store(Guid.next(), "2", "Склад Бар", "", department);
    }

    /** Store written off by the bar; the default store of the bar section. */
    protected Store getStoreForBar() {
        return storeBar;
    }

    /** Store written off by the kitchen; the default store of the hall section. */
    protected Store getStoreForKitchen() {
        return storeKitchen;
    }

    public CookingPlaceType getCookingPlaceKitchen() {
        return cookingPlaceKitchen;
    }

    public CookingPlaceType getCookingPlaceBar() {
        return cookingPlaceBar;
    }

    @Nullable
    public Corporation getCorporation() {
        return corporation;
    }

    @Nullable
    public JurPerson getJurPerson() {
        return jurPerson;
    }

    /**
     * Creates and saves a group of the restaurant department with the default service mode.
     *
     * @param main whether the group becomes the main group returned by getMainGroup
     */
    @NotNull
    public Group createGroup(boolean main) {
        Group group = new Group(Guid.next(), RestoDbSetupResources.DbSetup_CorporationName,
                getDefaultGroupServiceMode(setupForTests));
        if (department != null) {
            group.updating();
            group.setDepartment(department);
            group.update();
        }
        if (main || mainGroup == null) {
            mainGroup = group;
        }
        return group;
    }

    /** Main group made by createGroup, or null before it was created. */
    public Group getMainGroup() {
        return mainGroup;
    }

    /**
     * Bar and hall sections of the group with their default tables. The bar section serves the bar
     * cooking place from the bar store, the hall section serves the kitchen from the kitchen store.
     */
    protected void createRestaurantSections(@NotNull Group group) {
        sectionBar = new RestaurantSection(Guid.next(), "Бар", group);
        sectionBar.setDefaultStore(getStoreForBar());
        group.addRestorauntSection(sectionBar);

        sectionRoom = new RestaurantSection(Guid.next(), "Зал", group);
        sectionRoom.setDefaultStore(getStoreForKitchen());
        group.addRestorauntSection(sectionRoom);

        createTables(sectionBar, sectionRoom);

        if (cookingPlaceKitchen != null) {
            group.addDefaultCookingPlace(cookingPlaceKitchen, new CookingPlaceTypeSettings(sectionRoom));
        }
        if (cookingPlaceBar != null) {
            group.addDefaultCookingPlace(cookingPlaceBar, new CookingPlaceTypeSettings(sectionBar));
        }
    }

    public RestaurantSection getSectionBar() {
        return sectionBar;
    }

    public RestaurantSection getSectionRoom() {
        return sectionRoom;
    }
}
