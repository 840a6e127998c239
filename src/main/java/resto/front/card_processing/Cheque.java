/*
 * Slip of a card processing operation to be printed on the cash register: the text lines the
 * host's answer produced. It is kept with the payment or order item until the operation is
 * approved.
 */
package resto.front.card_processing;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;

@DataClass
public class Cheque {

    @NotNull
    private List<String> lines = new ArrayList<>();

    @NotNull
    public List<String> getLines() {
        return lines;
    }
}
