/*
 * Models an FL record that holds ten one-character flags between the type, format and terminator
 * fields, with flag 1 carrying a message type. Two constructors build outgoing records: one from a
 * numeric message type, and one for message type 2 that carries last-seen settings. Two reader
 * constructors parse an incoming record flag by flag from a StringReader or a
 * ByteArrayInputStream. Each flag setter passes its value to formatRec with width 1, toString
 * concatenates the fields in wire order, and getMessageType turns flag 1 back into a number.
 */
package com.lordetra.android.yakchat.api;

import com.lordetra.android.yakchat.utils.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;

public class FL_Record extends Record {
    private static final long serialVersionUID = -7407504470169303951L;
    
    /* fields length */
    private static final int REC_FLAG1_LENGTH = 1;
    private static final int REC_FLAG2_LENGTH = 1;
    private static final int REC_FLAG3_LENGTH = 1;
    private static final int REC_FLAG4_LENGTH = 1;
    private static final int REC_FLAG5_LENGTH = 1;
    private static final int REC_FLAG6_LENGTH = 1;
    private static final int REC_FLAG7_LENGTH = 1;
    private static final int REC_FLAG8_LENGTH = 1;
    private static final int REC_FLAG9_LENGTH = 1;
    private static final int REC_FLAG10_LENGTH = 1;
     
    /*fields */
    private String mRecType;
    private String mRecFormat;
    private String mFlag1;
    private String mFlag2;
    private String mFlag3;
    private String mFlag4;
    private String mFlag5;
    private String mFlag6;
    private String mFlag7;
    private String mFlag8;
    private String mFlag9;
    private String mFlag10;
    
    /**
     * FL Record carrying the given message type in the first flag,
     * all other flags blank.
     * @param messageType
     */
    public FL_Record(int messageType){
        // String.valueOf turns the number into its decimal text, for example 2 becomes "2", before
        // formatRec applies the one-character width.
        setFlag1(String.valueOf(messageType));
        // Flags 2 to 10 are given empty strings rather than left unassigned, so each has a
        // formatted value when toString runs.
        setFlag2("");
        setFlag3("");
        setFlag4("");
        setFlag5("");
        setFlag6("");
        setFlag7("");
        setFlag8("");
        setFlag9("");
        setFlag10("");
        setRecType("FL");
        setRecTerm("*");
     }

    
    /**
     * FL Record with message type "2" carrying the last seen settings.
     * @param allow_or_not
     * @param hide_last_seen
     */
    public FL_Record(String allow_or_not, String hide_last_seen){
        // Flag 1 is fixed at "2" for this message. The second parameter, hide_last_seen, goes into
        // flag 2 and the first, allow_or_not, into flag 3, the reverse of the parameter order.
        setFlag1("2");
        setFlag2(hide_last_seen);
        setFlag3(allow_or_not);
        // Flags 4 and 5 are fixed at "N" and flags 6 to 10 are blank for this message type.
        setFlag4("N");
        setFlag5("N");
        setFlag6("");
        setFlag7("");
        setFlag8("");
        setFlag9("");
        setFlag10("");
        setRecType("FL");
        setRecTerm("*");
     }
    
    public FL_Record(){
      setRecType("FL");
      setRecTerm("*");
   }
    
    public void setFlag1(String flag) {
        mFlag1 = formatRec(flag, REC_FLAG1_LENGTH);
    }

    public String getFlag1() {
        return mFlag1;
    }

    public void setFlag2(String flag) {
        mFlag2 = formatRec(flag, REC_FLAG2_LENGTH);
    }

    public String getFlag2() {
        return mFlag2;
    }

    public void setFlag3(String flag) {
        mFlag3 = formatRec(flag, REC_FLAG3_LENGTH);
    }

    public String getFlag3() {
        return mFlag3;
    }

    public void setFlag4(String flag) {
        mFlag4 = formatRec(flag, REC_FLAG4_LENGTH);
    }

    public String getFlag4() {
        return mFlag4;
    }

    public void setFlag5(String flag) {
        mFlag5 = formatRec(flag, REC_FLAG5_LENGTH);
    }

    public String getFlag5() {
        return mFlag5;
    }

    public void setFlag6(String flag) {
        mFlag6 = formatRec(flag, REC_FLAG6_LENGTH);
    }

    public String getFlag6() {
        return mFlag6;
    }

    public void setFlag7(String flag) {
        mFlag7 = formatRec(flag, REC_FLAG7_LENGTH);
    }

    public String getFlag7() {
        return mFlag7;
    }

    public void setFlag8(String flag) {
        mFlag8 = formatRec(flag, REC_FLAG8_LENGTH);
    }

    public String getFlag8() {
        return mFlag8;
    }

    public void setFlag9(String flag) {
        mFlag9 = formatRec(flag, REC_FLAG9_LENGTH);
    }

    public String getFlag9() {
        return mFlag9;
    }

    public void setFlag10(String flag) {
        mFlag10 = formatRec(flag, REC_FLAG10_LENGTH);
    }

    public String getFlag10() {
        return mFlag10;
    }
    
    @Override
    public int getLength() {
        return toString().length();
    }

    @Override
    public String toString() {
        // This flag order is the layout that both reader constructors parse, so reordering a flag
        // here must be mirrored in each of them.
        return getRecType() + getRecFormat() + getFlag1() + getFlag2() + getFlag3()
                        + getFlag4() + getFlag5() + getFlag6() + getFlag7() + getFlag8()
                        + getFlag9()+ getFlag10() + getRecTerm();
        
    }
    
    @Override
    public void setRecType(String type) {
        mRecType = formatRec(type, 2);   
    }
    
    @Override
    public String getRecType() {
        return mRecType;
    }

    @Override
    public void setRecFormat(String format) {
        mRecFormat = formatRec(format, 1);
    }
    
    @Override
    public String getRecFormat() {
        return mRecFormat;
    }
    
    public int getMessageType(){
        // Converts the stored flag 1 text through TextUtils.toInteger, reversing the
        // String.valueOf step in the int constructor.
        return TextUtils.toInteger(mFlag1);
    }
    
    
    /**
     * Parsing starts at the format character, so the caller must already have consumed the
     * two-character type. Each flag is then read one character at a time in toString order, and
     * the terminator last.
     */
    public FL_Record(StringReader reader) throws IOException {
        char[] tmp = new char[1024];
        setRecType("FL");
        
        reader.read(tmp, 0, 1);
        setRecFormat(new String(tmp));
        
        //read flags
        reader.read(tmp, 0, REC_FLAG1_LENGTH);
        setFlag1(new String(tmp));
        
        reader.read(tmp, 0, REC_FLAG2_LENGTH);
        setFlag2(new String(tmp));
        
        reader.read(tmp, 0, REC_FLAG3_LENGTH);
        setFlag3(new String(tmp));
        
        reader.read(tmp, 0, REC_FLAG4_LENGTH);
        setFlag4(new String(tmp));
        
        reader.read(tmp, 0, REC_FLAG5_LENGTH);
        setFlag5(new String(tmp));
        
        reader.read(tmp, 0, REC_FLAG6_LENGTH);
        setFlag6(new String(tmp));
        
        reader.read(tmp, 0, REC_FLAG7_LENGTH);
        setFlag7(new String(tmp));
        
        reader.read(tmp, 0, REC_FLAG8_LENGTH);
        setFlag8(new String(tmp));
        
        reader.read(tmp, 0, REC_FLAG9_LENGTH);
        setFlag9(new String(tmp));
        
        reader.read(tmp, 0, REC_FLAG10_LENGTH);
        setFlag10(new String(tmp));
        
        reader.read(tmp, 0, 1);
        setRecTerm(new String(tmp));
     }
    
    /**
     * ByteArrayInputStream version 
     * @param reader
     */
    public FL_Record(ByteArrayInputStream reader){
        setRecType("FL");
        
        // Four bytes is more than any of these one-byte fields needs. A new array before each read
        // keeps the previous flag's byte out of the next string.
        byte[] tmp = new byte[4];
        
        reader.read(tmp, 0, 1);
        setRecFormat(new String(tmp));
        
        //read flags
        tmp = new byte[4];
        reader.read(tmp, 0, REC_FLAG1_LENGTH);
        // Each flag's byte is decoded with the platform default charset before formatRec applies
        // its one-character width.
        setFlag1(new String(tmp));
        
        tmp = new byte[4];
        reader.read(tmp, 0, REC_FLAG2_LENGTH);
        setFlag2(new String(tmp));
        
        tmp = new byte[4];
        reader.read(tmp, 0, REC_FLAG3_LENGTH);
        setFlag3(new String(tmp));
        
        tmp = new byte[4];
        reader.read(tmp, 0, REC_FLAG4_LENGTH);
        setFlag4(new String(tmp));
        
        tmp = new byte[4];
        reader.read(tmp, 0, REC_FLAG5_LENGTH);
        setFlag5(new String(tmp));
        
        tmp = new byte[4];
        reader.read(tmp, 0, REC_FLAG6_LENGTH);
        setFlag6(new String(tmp));
        
        tmp = new byte[4];
        reader.read(tmp, 0, REC_FLAG7_LENGTH);
        setFlag7(new String(tmp));
        
        tmp = new byte[4];
        reader.read(tmp, 0, REC_FLAG8_LENGTH);
        setFlag8(new String(tmp));
        
        tmp = new byte[4];
        reader.read(tmp, 0, REC_FLAG9_LENGTH);
        setFlag9(new String(tmp));
        
        tmp = new byte[4];
        reader.read(tmp, 0, REC_FLAG10_LENGTH);
        setFlag10(new String(tmp));
        
        tmp = new byte[4];
        reader.read(tmp, 0, 1);
        // The terminator is read last, matching its final place in toString.
        setRecTerm(new String(tmp));
     }

}
