/*
 * Wraps one JSON reply from the API as an in-memory table of rows with a cursor. The constructor
 * reads the status fields, the column descriptions and the row array. It also builds a map from
 * each column name to a numeric type code, which the setters and getters consult to choose how a
 * value is stored or read. Navigation methods move the shared cursor cno, which the getters
 * without an index, SetCurrentVal and Delete() all use. New builds a pending row in obj_tmp,
 * SetNewVal fills it and Post appends it, so New must come first.
 */
package com.calnetro.flk.wj_api;

import android.util.Log;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RSQLData implements Serializable {

    public String api_version;
    public int RCode;
    public String message;
    public String other;
    public String tcode;    //table-code 功能编号

    /**
     * Column descriptions, each an object with "Name" and "Type"; left null when the column count
     * is missing or zero.
     */
    public JSONArray Cols;
    public JSONArray Rows;
    public int ColCount; //列数
    public int RowCount; //行数(记录数)

    /**
     * Last sets this to -1 when there are no rows; Rows.opt then yields null, so the getters
     * return "" or 0.
     */
    public int cno; // current row position
    /**
     * Column name to type code, filled once in the constructor and consulted by every getter and
     * setter.
     */
    public Map ColsMap;
    /**
     * Pending row built by New and appended by Post; null while no row is pending.
     */
    public JSONObject obj_tmp;

    /**
     * Parses one API reply. Missing text fields read as "". A reply that does not parse is logged
     * and given RCode -1, so callers take it as an error.
     */
    public RSQLData(String apiRetStr){
        //取op返回的数据
        JSONObject apiRet;
        try {
            apiRet = new JSONObject(apiRetStr);
            RCode = apiRet.getInt("rcode");
            api_version = apiRet.optString("version");
            message = apiRet.optString("message");
            other = apiRet.optString("other");
            tcode = apiRet.optString("tcode");

            // isNull is true for an absent key as well as a JSON null, so a missing count reads as
            // zero columns.
            if(apiRet.isNull("colcnt")){
                ColCount = 0;
            }else {
                ColCount = apiRet.getInt("colcnt");
                if(ColCount>0){
                    Cols = apiRet.getJSONArray("cols");
                }
            }

            if(apiRet.isNull("cnt")){
                RowCount = 0;
                Rows = new JSONArray();
            }else{
                // RowCount comes from "cnt", not from the array length; Delete and Post later set
                // it to the array length.
                RowCount = apiRet.getInt("cnt");
                if(RowCount>0) {
                    Rows = apiRet.getJSONArray("data");
                }else{
                    // A count of zero, like a null count, gives an empty array.
                    Rows = new JSONArray();
                }
            }

            cno = 0;
            ColsMap = new HashMap();
            // A column entry without "Name" or "Type" throws here, so the whole reply ends in the
            // catch with RCode -1.
            for(int i = 0; i<ColCount;i++){
                JSONObject t = (JSONObject) Cols.opt(i);
                ColsMap.put(t.getString("Name"),t.getInt("Type"));
            }
            obj_tmp = null;
        } catch (JSONException e) {
            Log.i("cat",">>>RSQLData error:" + apiRetStr);
            e.printStackTrace();
            // Fields assigned before the failure keep their values.
            RCode = -1;
        }
    }

    public boolean Delete() {
        return Delete(this.cno);
    }

    public boolean Delete(int i) {
        // The cursor is not moved: with 3 rows and cno 2, Delete() leaves 2 rows and cno 2, so the
        // getters at the cursor return "" or 0 until it moves.
        if(i<0 || i>= this.RowCount)return false;
        this.Rows.remove(i);
        this.RowCount = this.Rows.length();
        return true;
    }

    public void First() {
        this.cno = 0;
    }

    public void Next() {
        // Stops on the last row; with no rows it does nothing.
        if(cno<this.RowCount-1)
            this.cno ++ ;
    }
    public void Prev() {
        if(cno>0)
            this.cno -- ;
    }
    public void Last() {
        this.cno = this.RowCount-1;
    }

    public boolean New() {
        if(this.ColCount==0)return false;
        try {
            this.obj_tmp = new JSONObject();
            int type=0; String key="";
            for(int i=0; i<ColCount; i++){
                JSONObject t = (JSONObject) Cols.opt(i);
                type = t.getInt("Type");
                key = t.getString("Name");
                // Type codes fall into four groups, each given its own default: integers 0, text
                // "", decimals 0.0 and dates an object.
                if(type==4||type==5||type==-5||type==-6){
                    this.obj_tmp.put(key,0);
                }else if(type==1||type==-1||type==-8||type==-9||type==-10){
                    this.obj_tmp.put(key,"");
                }else if(type==2||type==3||type==6||type==7){
                    this.obj_tmp.put(key,0.0);
                }else if(type==91||type==93||type==-155){
                    // Date columns hold an object with a "date" key, the form the server sends.
                    JSONObject dt_tmp = new JSONObject("{\"date\":\"1900-01-01 00:00:00\",\"timezone_type\":3,\"timezone\":\"PRC\"}");
                    this.obj_tmp.put(key, dt_tmp);
                }else{
                    this.obj_tmp.put(key,null);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // Returns true even when building the row failed partway.
        return true;
    }

    public boolean Post() {
        if(this.obj_tmp==null)
            return false;
        // Appends at the end and leaves the cursor where it was.
        this.Rows.put(this.obj_tmp);
        this.RowCount = this.Rows.length();
        this.obj_tmp = null;
        return true;
    }

    public boolean SetCurrentVal(String FieldName,Object val){
        // With the cursor out of range opt returns null, so SetVal returns false.
        return SetVal(FieldName,val,(JSONObject) this.Rows.opt(this.cno));
     }

    public boolean SetNewVal(String FieldName, Object val){
        return SetVal(FieldName,val,this.obj_tmp);
    }

    public boolean SetVal(String FieldName, Object val, JSONObject obj_tmp) {
        if(obj_tmp==null)
            return false;
        boolean result = false;
        // For an unknown field the map lookup gives null, and toString throws before the try, so
        // the caller gets the exception rather than false.
        int type = Integer.parseInt(this.ColsMap.get(FieldName).toString());
        try {
            if (type == 4 || type == 5 || type == -5 || type == -6) {
                // The cast needs a boxed Integer (any Number for decimal types). Any other object
                // gives a ClassCastException, which the catch turns into false.
                obj_tmp.put(FieldName, (int) val);
            } else if (type == 2 || type == 3 || type == 6 || type == 7) {
                obj_tmp.put(FieldName, ((Number) val).doubleValue());
            } else if (type == 1 || type == -1 || type == -8 || type == -9 || type == -10) {
                // Any object is stored as its text, so 12 becomes "12".
                obj_tmp.put(FieldName, val.toString());
            } else if (type == 91 || type == 93 || type == -155) {
                // Replaces only the "date" key and keeps any timezone keys already in the object.
                JSONObject dt_tmp = obj_tmp.optJSONObject(FieldName);
                if (dt_tmp == null) dt_tmp = new JSONObject();
                dt_tmp.put("date", val);
                obj_tmp.put(FieldName, dt_tmp);
            } else {
                obj_tmp.put(FieldName,val);
            }
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 返回字符串值
     */
    public String GetString(String FieldName) throws Exception{
        return GetString(FieldName,this.cno);
    }
    public String GetString(String FieldName, int i) throws Exception {
        // An unknown field throws, unlike SetVal's unchecked lookup.
        if(!this.ColsMap.containsKey(FieldName)) {
            throw new Exception("Field " + FieldName + " not found!");
        }
        int type = Integer.parseInt(this.ColsMap.get(FieldName).toString());
        if(type==91||type==93||type==-155){
            JSONObject t = (JSONObject) this.Rows.opt(i);
            // JSONObject.NULL equals null, so a JSON null value gives "".
            if(t==null||t.get(FieldName).equals(null)) return "";
            JSONObject t2 = t.getJSONObject(FieldName);
            //获取数据库格式：yyyy-MM-dd HH:mm:ss
            if(t2.equals(null)) return "";
            // Returns the server's date text unchanged.
            return t2.getString("date");
        }else{
            JSONObject t = (JSONObject) this.Rows.opt(i);
            if(t==null) return "";
            if(t.get(FieldName).equals(null)) return "";
            // getString also turns a stored number into text.
            return  t.getString(FieldName);
        }
    }


    /**
     * 返回整型值
     */
    public int GetInt(String FieldName) throws Exception{
        return GetInt(FieldName,cno);
    }
    public int GetInt(String FieldName, int i) throws Exception {
        if(!this.ColsMap.containsKey(FieldName)) {
            throw new Exception("Field " + FieldName + " not found!");
        }
        int type = Integer.parseInt(this.ColsMap.get(FieldName).toString());
        // Only code 93 is refused here; for the other date codes, getInt fails on the stored
        // object.
        if(type==93){
            throw new Exception("Field " + FieldName + " (date type) can not convert to integer!");
        }
        JSONObject t = (JSONObject) Rows.opt(i);
        if(t==null||t.get(FieldName).equals(null))return 0;
        // getInt accepts numeric strings and truncates decimals, so 3.7 gives 3.
        return  t.getInt(FieldName);
    }



    /**
     * 返回小数值
     */
    public Double GetDouble(String FieldName) throws Exception{
        return GetDouble(FieldName,cno);
    }
    public Double GetDouble(String FieldName, int i) throws Exception {
        if(!this.ColsMap.containsKey(FieldName)) {
            throw new Exception("Field " + FieldName + " not found!");
        }
        int type = Integer.parseInt(this.ColsMap.get(FieldName).toString());
        // Same check as in GetInt: only code 93 is refused up front.
        if(type==93){
            throw new Exception("Field " + FieldName + " (date type) can not convert to double!");
        }
        JSONObject t = (JSONObject) Rows.opt(i);
        if(t==null||t.get(FieldName).equals(null))return 0.0;
        // getDouble also accepts numeric strings, so "2.5" gives 2.5.
        return  t.getDouble(FieldName);
    }



}
