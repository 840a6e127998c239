/*
 * A value object holding an official employee's name and optional signature image. JurPerson keeps
 * these per role and collects their signature images as its image ids. Equality and hashing cover
 * both fields, so two entries with the same name but different images are not equal.
 */
package resto.chain.corporation;

import javax.validation.constraints.NotNull;

import resto.back.images.SavedImageInfo;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.DefaultNull;

@DataClassEntityField
public class OfficialEmployee {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private String name;

    @DefaultNull
    private SavedImageInfo signatureImage;


    @ConstructorWithoutArgs(publicInSharp = true)
    protected OfficialEmployee()
    {
    }

    public OfficialEmployee( @org.jetbrains.annotations.NotNull String name )
    {
        this.name = name;
    }

    @org.jetbrains.annotations.NotNull
    public String getName()
    {
        return name;
    }

    public void setName( @org.jetbrains.annotations.NotNull String name )
    {
        this.name = name;
    }

    public SavedImageInfo getSignatureImage()
    {
        return signatureImage;
    }

    public void setSignatureImage( SavedImageInfo signatureImage )
    {
        this.signatureImage = signatureImage;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof OfficialEmployee)) return false;

        OfficialEmployee that = (OfficialEmployee) o;

        if (!name.equals(that.name)) return false;
        // A null image equals only another null image; a non-null image is compared with equals.
        if (signatureImage != null ? !signatureImage.equals(that.signatureImage) : that.signatureImage != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = name.hashCode();
        // Uses the usual 31-based mix of the name hash with the image hash. A null image adds 0,
        // which matches the null handling in equals.
        result = 31 * result + (signatureImage != null ? signatureImage.hashCode() : 0);
        return result;
    }
}
