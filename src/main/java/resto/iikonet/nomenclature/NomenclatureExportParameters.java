/*
 * Parameters of the nomenclature export to the cloud service; importImages also uploads the
 * product images.
 */
package resto.iikonet.nomenclature;

import resto.iikonet.IikoBizExchangeParameters;

public class NomenclatureExportParameters extends IikoBizExchangeParameters {
    private final boolean importImages;

    public NomenclatureExportParameters(boolean forceReload, boolean importImages) {
        super(forceReload);
        this.importImages = importImages;
    }

    public boolean isImportImages() {
        return importImages;
    }
}
