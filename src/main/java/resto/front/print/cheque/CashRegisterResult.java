/*
 * Carries the values a cash register reports after an operation: cash and income sums, session,
 * serial and document numbers, document sign, fnSerialNumber and a near-paper-end state. Each
 * value is paired with a have-flag saying whether it was reported. The value setters derive the
 * flag and the separate flag setters override it, so whichever of the two is called last decides
 * the flag.
 */
package resto.front.print.cheque;

import java.math.BigDecimal;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNumber;
import resto.devices.agent.AgentOkDeviceResult;
import resto.utils.io.StringPrintWriter;

@DataClass
public class CashRegisterResult extends AgentOkDeviceResult
{
    /**
     * Read back through getSum; haveCashSum tells a missing sum apart from a real value.
     */
    private BigDecimal cashSum;
    private boolean haveCashSum;

    private BigDecimal totalIncomeSum;
    private boolean haveTotalIncomeSum;
    
    private int session;
    private boolean haveSession;

    private String serialNumber;
    private boolean haveSerial;

    private String documentNumber;
    private boolean haveDocument;

    private String documentSign;
    private boolean haveDocumentSign;

    private String fnSerialNumber;
    private boolean haveFnSerialNumber;

    private boolean haveSaleNumber;
    
    /**
     * saleNumber and billNumber start at 0 with their have-flags false, so a 0 on its own does not
     * show that a number was reported.
     */
    @DefaultNumber(0)
    private int saleNumber = 0;

    private boolean haveBillNumber;
    
    @DefaultNumber(0)
    private int billNumber = 0;

    private boolean haveRtcDateTime;
    private String rtcDateTime;

    private boolean nearPaperEnd;
    private boolean haveNearPaperEnd;

    @ConstructorWithoutArgs(publicInSharp = true)
    public CashRegisterResult()
    {
    }

    public BigDecimal getSum()
    {
        return cashSum;
    }

    public void setCashSum(BigDecimal cashSum)
    {
        this.cashSum = cashSum;
        // A null sum clears the flag: setCashSum(null) after setCashHaveSum(true) leaves
        // haveCashSum false.
        haveCashSum = cashSum != null;
    }

    public boolean isHaveCashSum()
    {
        return haveCashSum;
    }

    /**
     * Overrides the flag without touching the value; calling it before setCashSum has no lasting
     * effect.
     */
    public void setCashHaveSum(boolean haveCashSum)
    {
        this.haveCashSum = haveCashSum;
    }

    public int getSession()
    {
        return session;
    }

    public void setSession(int session)
    {
        this.session = session;
        // Only a positive session counts as reported: setSession(0) gives false and setSession(3)
        // gives true.
        haveSession = session > 0;
    }

    public boolean isHaveSession()
    {
        return haveSession;
    }

    public void setHaveSession(boolean haveSession)
    {
        this.haveSession = haveSession;
    }

    public String getSerialNumber()
    {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber)
    {
        this.serialNumber = serialNumber;
        // Follows the same rule as the other object values: non-null means reported.
        haveSerial = serialNumber != null;
    }

    public boolean isHaveSerial()
    {
        return haveSerial;
    }

    public void setHaveSerial(boolean haveSerial)
    {
        this.haveSerial = haveSerial;
    }

    public String getDocumentNumber()
    {
        return documentNumber;
    }

    public void setDocumentNumber(String documentNumber)
    {
        this.documentNumber = documentNumber;
        haveDocument = documentNumber != null;
    }

    public boolean isHaveDocument()
    {
        return haveDocument;
    }

    public void setHaveDocument(boolean haveDocument)
    {
        this.haveDocument = haveDocument;
    }

    public String getFnSerialNumber()
    {
        return fnSerialNumber;
    }

    public void setFnSerialNumber(String fnNumber)
    {
        this.fnSerialNumber = fnNumber;
        this.haveFnSerialNumber = fnNumber != null;
    }

    public boolean isHaveFnSerialNumber()
    {
        return haveFnSerialNumber;
    }

    public void setHaveFnSerialNumber(boolean havefnNumber)
    {
        this.haveFnSerialNumber = havefnNumber;
    }

    public String getDocumentSign()
    {
        return documentSign;
    }

    public void setDocumentSign(String documentSign)
    {
        this.documentSign = documentSign;
        haveDocumentSign = documentSign != null;
    }

    public boolean isHaveDocumentSign()
    {
        return haveDocumentSign;
    }

    public void setHaveDocumentSign(boolean haveDocumentSign)
    {
        this.haveDocumentSign = haveDocumentSign;
    }

    public boolean getNearPaperEnd()
    {
        return nearPaperEnd;
    }

    public void setNearPaperEnd(boolean nearPaperEnd)
    {
        this.nearPaperEnd = nearPaperEnd;
        // Always true here, because false is itself a real reading, unlike the null or zero cases
        // of the other setters.
        this.haveNearPaperEnd = true;
    }

    public boolean isHaveNearPaperEnd()
    {
        return haveNearPaperEnd;
    }

    public void setHaveNearPaperEnd(boolean haveNearPaperEnd)
    {
        this.haveNearPaperEnd = haveNearPaperEnd;
    }


    @Override
    public String toString()
    {
        // Shows only cash, session, serial and document number; the other fields and all the flags
        // are left out.
        return StringPrintWriter.sprintf("CashRegister status: cash=%.2f, session=%d, serial=%s, document=%s",
            cashSum, session, serialNumber, documentNumber);
    }
}
