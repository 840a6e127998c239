/*
 * Holds the data of a delivery-zone heat map: a grid of polygons, legend values, center and
 * bounding coordinates, the cell size and two status flags. The no-argument constructor marks a
 * successful result. Callers then fill it through the setters and by adding to the live polygon
 * and legend lists. The two static factories build failure results. createFail centers the map on
 * the geocoded default city, or on (0, 0) when geocoding gives nothing. noZoneListConfigurated
 * also clears the zones-configured flag and makes no lookup.
 */
package resto.front.delivery.heatMap;

import com.google.common.collect.Lists;

import java.util.ArrayList;

import javax.validation.constraints.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.db.EntityManager;
import resto.front.address.City;
import resto.front.address.dao.CityDao;
import resto.front.delivery.geocode.DeliveryGeocodeResponse;
import resto.front.delivery.geocode.DeliveryOrderGeocodeService;

/**
 * Информация о тепловой карте зон доставки
 */
@DataClass
public class DeliveryHeatMapInfo {

    /**
     * Список полигонов
     */
    private @NotNull @org.jetbrains.annotations.NotNull ArrayList<DeliveryPolygon> polygons = Lists.newArrayList();

    /**
     * Список значений легенды
     */
    private @NotNull @org.jetbrains.annotations.NotNull ArrayList<Double> legendValues = Lists.newArrayList();

    /**
     * Был ли сформирован ответ успешно
     */
    private final boolean success;
    /**
     * Признак, говорящий о том, что зоны доставки сконфигурированы
     */
    private final boolean isDeliveryZonesConfigurated;
    /**
     * Диапазон, в котором должны быть расположены цвета
     */
    private int colorRange;
    /**
     * Количество полигонов по оси Х
     */
    private int xNumberOfPolygons;
    /**
     * Количество полигонов по оси Y
     */
    private int yNumberOfPolygons;
    /**
     * Координата широты центра
     */
    private double centerLatitudeCoordinate;
    /**
     * Координата долготы центра
     */
    private double centerLongitudeCoordinate;
    /**
     * Координата широты левого нижнего угла
     */
    private double minLatitudeCoordinate;
    /**
     * Координата долготы левого нижнего угла
     */
    private double minLongitudeCoordinate;
    /**
     * Координата широты правого верхнего угла
     */
    private double maxLatitudeCoordinate;
    /**
     * Координата долготы правого верхнего угла
     */
    private double maxLongitudeCoordinate;
    /**
     * Ширина итогового полигона
     */
    private double width;
    /**
     * Высота итогового полигона
     */
    private double height;

    /**
     * This is the only constructor that sets both flags true. Every numeric field stays zero until
     * a setter fills it.
     */
    protected DeliveryHeatMapInfo() {
        this.success = true;
        this.isDeliveryZonesConfigurated = true;
    }

    /**
     * Arguments run latitude, longitude, height, width, which differs from the field order of
     * width then height. The min/max bounds and polygon counts are left at zero here.
     */
    protected DeliveryHeatMapInfo(boolean isSuccess, boolean isDeliveryZonesConfigurated, double latitudeCenter, double longitudeCenter, double height, double width, int colorRange) {
        this.success = isSuccess;
        this.isDeliveryZonesConfigurated = isDeliveryZonesConfigurated;
        this.centerLatitudeCoordinate = latitudeCenter;
        this.centerLongitudeCoordinate = longitudeCenter;
        this.height = height;
        this.width = width;
        this.colorRange = colorRange;
    }

    public static @org.jetbrains.annotations.NotNull DeliveryHeatMapInfo createFail() {
        // The default city is re-fetched by id through the EntityManager. The result of
        // getDefaultCity() is dereferenced without a check, so it must not be null. Only the
        // re-fetched entity is null-checked.
        City city = RestoServiceLocator.getInstance().getService(EntityManager.class).get(City.class,
                RestoServiceLocator.get(CityDao.class).getDefaultCity().getId());
        // A missing city still leads to a geocoding call, made with an empty name.
        String name = city != null ? city.getName() : "";
        DeliveryGeocodeResponse geocodeResponse = DeliveryOrderGeocodeService.getSinglePoint(name);
        // Only a valid response supplies a center. An invalid one falls through to the (0, 0)
        // result below.
        if (geocodeResponse.isValid()) {
            // The BigDecimal coordinates become boxed Doubles and are unboxed again when passed to
            // the double parameters.
            Double latitude = geocodeResponse.getLatitude().doubleValue();
            Double longitude = geocodeResponse.getLongitude().doubleValue();
            // Success is false but zones-configured stays true, which tells this case apart from
            // noZoneListConfigurated. Size and color range are zero.
            return new DeliveryHeatMapInfo(false, true, latitude, longitude, 0, 0, 0);
        }
        return new DeliveryHeatMapInfo(false, true, 0, 0, 0, 0, 0);
    }

    public static @org.jetbrains.annotations.NotNull DeliveryHeatMapInfo noZoneListConfigurated() {
        // Both flags are false and every coordinate is zero. No city lookup or geocoding happens,
        // unlike createFail.
        return new DeliveryHeatMapInfo(false, false, 0, 0, 0, 0, 0);
    }

    /**
     * Returns the field itself, not a copy, so polygons added by the caller become part of this
     * object.
     */
    public @org.jetbrains.annotations.NotNull ArrayList<DeliveryPolygon> getPolygons() {
        return polygons;
    }

    /**
     * The live list is returned, as with getPolygons. Legend values are added to it directly.
     */
    public @org.jetbrains.annotations.NotNull ArrayList<Double> getLegendValues() {
        return legendValues;
    }

    public boolean isSuccessful() {
        return success;
    }

    public int getColorRange() {
        return colorRange;
    }

    public void setColorRange(int colorRange) {
        this.colorRange = colorRange;
    }

    public int getXNumberOfPolygons() {
        return xNumberOfPolygons;
    }

    /**
     * Nothing here ties the X and Y counts to the number of entries in the polygon list. Keeping
     * them consistent is up to the caller.
     */
    public void setXNumberOfPolygons(int xNumberOfPolygons) {
        this.xNumberOfPolygons = xNumberOfPolygons;
    }

    public int getYNumberOfPolygons() {
        return yNumberOfPolygons;
    }

    public void setYNumberOfPolygons(int yNumberOfPolygons) {
        this.yNumberOfPolygons = yNumberOfPolygons;
    }

    public double getCenterLatitudeCoordinate() {
        return centerLatitudeCoordinate;
    }

    public void setCenterLatitudeCoordinate(double centerLatitudeCoordinate) {
        this.centerLatitudeCoordinate = centerLatitudeCoordinate;
    }

    public double getCenterLongitudeCoordinate() {
        return centerLongitudeCoordinate;
    }

    public void setCenterLongitudeCoordinate(double centerLongitudeCoordinate) {
        this.centerLongitudeCoordinate = centerLongitudeCoordinate;
    }

    public double getMinLatitudeCoordinate() {
        return minLatitudeCoordinate;
    }

    public void setMinLatitudeCoordinate(double minLatitudeCoordinate) {
        this.minLatitudeCoordinate = minLatitudeCoordinate;
    }

    public double getMinLongitudeCoordinate() {
        return minLongitudeCoordinate;
    }

    public void setMinLongitudeCoordinate(double minLongitudeCoordinate) {
        this.minLongitudeCoordinate = minLongitudeCoordinate;
    }

    public double getMaxLatitudeCoordinate() {
        return maxLatitudeCoordinate;
    }

    public void setMaxLatitudeCoordinate(double maxLatitudeCoordinate) {
        this.maxLatitudeCoordinate = maxLatitudeCoordinate;
    }

    public double getMaxLongitudeCoordinate() {
        return maxLongitudeCoordinate;
    }

    /**
     * The min and max bounds are set separately from the center, width and height. No setter
     * derives one from the others.
     */
    public void setMaxLongitudeCoordinate(double maxLongitudeCoordinate) {
        this.maxLongitudeCoordinate = maxLongitudeCoordinate;
    }

    public double getWidth() {
        return width;
    }

    /**
     * Width and height are stored as given, with no check for zero or negative values. Both
     * failure factories leave them at zero.
     */
    public void setWidth(double width) {
        this.width = width;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }
}
