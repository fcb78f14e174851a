package zenvefen;

/**
 * The result of an IGC import
 */
public class JFlightlistIGCInfo
{
    /** As JFlight.igcinfo; -1 = error */
    public int igcinfo;
    /** Bit set of I-record extensions: 1 any, 2 TAS, 4 IAS, 8 WSP, 16 WDI, 32 HDM */
    public int irecordinfo;

    public JFlightlistIGCInfo(int igcinfo, int irecordinfo)
    {
        this.igcinfo = igcinfo;
        this.irecordinfo = irecordinfo;
    }
}
