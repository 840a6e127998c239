/*
 * Builds the model of the given classes once at construction, then compares it with a model saved
 * earlier as XML and returns the change information after both comparison and validation have run.
 */
package resto.model;

import com.google.common.base.Function;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.xml.sax.InputSource;

import resto.RestoException;
import resto.db.XMLConverter;
import resto.model.compare.ModelChangeInfo;

public class ModelValidator {

    /**
     * Guava function that maps any model item to its name.
     */
    public static final Function<AbstractInfo, String> ITEM_NAME_FUNCTION = AbstractInfo::getName;

    private final ModelInfo currentModel;

    public ModelValidator(Iterable<Class<?>> classes) {
        currentModel = ModelConverter.createModel(classes);
    }

    @NotNull
    public ModelChangeInfo compareCurrentWith(File modelFileName) {
        ModelInfo originalModel;
        try (FileInputStream in = new FileInputStream(modelFileName)) {
             // The file is parsed into a ModelInfo; an IOException is passed to
             // RestoException.rethrow and the result is thrown.
             originalModel = XMLConverter.INSTANCE.fromInputSource(ModelInfo.class,
                    new InputSource(in));
        } catch (IOException e) {
            throw RestoException.rethrow(e);
        }

        return compareCurrentWith(originalModel);
    }

    @NotNull
    private ModelChangeInfo compareCurrentWith(ModelInfo model) {
        // The saved model is the current side and the freshly built model the new side; compare
        // runs before validate.
        ModelChangeInfo changeInfo = new ModelChangeInfo(model, currentModel);
        changeInfo.compare();
        changeInfo.validate();
        return changeInfo;
    }

    public ModelInfo getCurrentModel() {
        return currentModel;
    }
}
