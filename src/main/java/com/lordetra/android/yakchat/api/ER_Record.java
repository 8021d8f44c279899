/*
 * Models an ER record that describes a failure: a function reference, the type and format of the
 * failing record, and a four-character fail code, framed by type, format and terminator. Fields
 * are filled either through setters or by two reader constructors, which consume the stream in the
 * order toString emits it after the type code. Each setter passes its value through formatRec with
 * that field's width constant, and getLength measures the assembled string.
 */
package com.lordetra.android.yakchat.api;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;

public class ER_Record extends Record {
    private static final long serialVersionUID = 9052642938670245671L;
    
 //lengths
    private static final int REC_FAIL_CODE_LENGTH = 4;
    private static final int REC_FAIL_REC_FORMAT_LENGTH = 1;
    private static final int REC_FAIL_REC_TYPE_LENGTH = 2;
    private static final int REC_FUNC_REF_LENGTH = 4;
    
    //fields
    private String mRecType = "";
    private String mRecFormat = "";
    private String mFuncRef = "";
    private String mFailRecType = "";
    private String mFailRecFormat = "";
    private String mFailCode = "";
    
   public ER_Record(){
       setRecType("ER");
       setRecTerm("*");
   }
   
   public ER_Record(ByteArrayInputStream reader){
       setRecType("ER");
       
       // Five bytes covers the widest fields, the four-byte function reference and the fail code.
       // A new array before each read drops the previous field's bytes. Bytes are decoded with the
       // platform default charset.
       byte[] tmp = new byte[5];
       
       reader.read(tmp, 0, 1);
       setRecFormat(new String(tmp));
       
       tmp = new byte[5];
       reader.read(tmp, 0, REC_FUNC_REF_LENGTH);
       setFuncRef(new String(tmp));
       
       tmp = new byte[5];
       reader.read(tmp, 0, REC_FAIL_REC_TYPE_LENGTH);
       setFailRecType(new String(tmp));

       tmp = new byte[5];
       reader.read(tmp, 0, REC_FAIL_REC_FORMAT_LENGTH);
       setFailRecFormat(new String(tmp));
       
       tmp = new byte[5];
       reader.read(tmp, 0, REC_FAIL_CODE_LENGTH);
       setFailCode(new String(tmp));
       
       tmp = new byte[5];
       reader.read(tmp, 0, 1);
       setRecTerm(new String(tmp));
   }

   /**
    * Follows the same field sequence as the byte version but reads characters, so no charset
    * decoding takes place. The stream must start at the format character, because the type is set
    * here rather than read.
    */
   public ER_Record(StringReader reader) throws IOException{
       char[] tmp = new char[1024];
       setRecType("ER");
       
       reader.read(tmp, 0, 1);
       setRecFormat(new String(tmp));
       
       reader.read(tmp, 0, REC_FUNC_REF_LENGTH);
       setFuncRef(new String(tmp));
       
       reader.read(tmp, 0, REC_FAIL_REC_TYPE_LENGTH);
       setFailRecType(new String(tmp));

       reader.read(tmp, 0, REC_FAIL_REC_FORMAT_LENGTH);
       setFailRecFormat(new String(tmp));
       
       reader.read(tmp, 0, REC_FAIL_CODE_LENGTH);
       setFailCode(new String(tmp));
       
       reader.read(tmp, 0, 1);
       setRecTerm(new String(tmp));
   }
   
@Override
    public int getLength() {
        return toString().length();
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

    public void setFuncRef(String funcRef) {
        mFuncRef = formatRec(funcRef, REC_FUNC_REF_LENGTH);
    }

    public String getFuncRef() {
        return mFuncRef;
    }

    public void setFailRecType(String failRecType) {
        mFailRecType = formatRec(failRecType, REC_FAIL_REC_TYPE_LENGTH);
    }

    public String getFailRecType() {
        return mFailRecType;
    }

    public void setFailRecFormat(String failRecFormat) {
        mFailRecFormat = formatRec(failRecFormat, REC_FAIL_REC_FORMAT_LENGTH);
    }

    public String getFailRecFormat() {
        return mFailRecFormat;
    }

    public void setFailCode(String failCode) {
        mFailCode = formatRec(failCode, REC_FAIL_CODE_LENGTH);
    }

    public String getFailCode() {
        return mFailCode;
    }
    
    public String toString(){
        // This concatenation order defines the record layout and must stay aligned with the read
        // order in both reader constructors.
        return getRecType() + getRecFormat() + getFuncRef() + getFailRecType() + getFailRecFormat() + getFailCode() + getRecTerm();
     }


}
