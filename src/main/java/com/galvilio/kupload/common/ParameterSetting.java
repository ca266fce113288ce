/*
 * Builds one parameter map for an upload request. Run takes either the multipart path (raw query
 * string first, then body parts up to the first file part) or the plain servlet parameter map, and
 * then parameterSettingExecute unpacks an optional encrypted payload and rewrites values. On every
 * path a key seen once is stored as a String and a repeated key as a String[] in arrival order, so
 * readers of the map must handle both types. For multipart requests the map also holds the current
 * file part and its parser under objPart and objParser, and the rest of the body is left for the
 * caller to read. Build one instance per request and call Run once, because the map is a field
 * that is filled and never cleared.
 */
package com.galvilio.kupload.common;

import com.galvilio.kupload.event.EventClass;
import com.galvilio.kupload.upload.multipartrequest.FilePart;
import com.galvilio.kupload.upload.multipartrequest.MultipartParser;
import com.galvilio.kupload.upload.multipartrequest.ParamPart;
import com.galvilio.kupload.upload.multipartrequest.Part;
import com.galvilio.kupload.util.CommonUtils;
import com.galvilio.kupload.util.RaonUtils;
import com.galvilio.kupload.util.SettingVo;
import com.galvilio.kupload.util.StaticVariables;

import java.io.IOException;
import java.net.URLDecoder;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * @File : ParameterSetting.java
 * @Title : Upload File Parameter Settings
 * @Category : Upload
 * @Comment : Upload parameter Setting
 */
public class ParameterSetting extends CommonUtils{

    private HttpServletRequest hsRequest = null;
    private EventClass hsEvent = null;
    private SettingVo settingVo = null;
    /**
     * Result map returned by Run; values are String, String[], or, on the multipart path, the Part
     * and MultipartParser objects.
     */
    private HashMap<String, Object> hmParameter = new HashMap<String, Object>();

    /**
     * Only stores the references; nothing is read from the request until Run.
     */
    public ParameterSetting(HttpServletRequest pRequest, EventClass pEvent, SettingVo pSettingVo) throws Exception {
        this.hsRequest = pRequest;
        this.hsEvent = pEvent;
        this.settingVo = pSettingVo;
    }

    /**
     * The query string is read before the body, so query-string values come first in a repeated
     * key's array. The payload step runs last so that it sees parameters from either source.
     */
    public HashMap<String, Object> Run() throws Exception {

        boolean bIsMultipart = isMultipartContent(this.hsRequest);

        if(bIsMultipart == true){
            setQueryStringForMultipartRequest();
            initMultipart();
        }else{
            initNoneMultipart();
        }

        parameterSettingExecute();

        return this.hmParameter;
    }



    /**
     * getQueryString is not URL-decoded, so values stored here keep their percent-encoding until
     * the k01 handling below decodes them.
     */
    private void setQueryStringForMultipartRequest(){
        String strQueryString = hsRequest.getQueryString();
        if(strQueryString == null || strQueryString.equals(""))
            return;

        String[] arrParams = strQueryString.split("&");
        int iArrParamsLength = arrParams.length;
        for(int i = 0; i < iArrParamsLength; i++){
            // The -1 limit keeps trailing empty pieces: "x=" gives ["x",""] and stores "", "flag"
            // gives ["flag"] and stores "", and "a=b=c" gives ["a","b","c"], which the loop below
            // joins back into the value "b=c".
            String[] spParam = arrParams[i].split("\\=", -1);

            /** 쿼리 스트링 대로 읽으면 2개이지만 만약 value에 =이 들어갔을경우 spParam의 길이는 3개 이상이다. **/
            int iSpParamLength = spParam.length;

            String sKeyName = spParam[0];
            String sValue = iSpParamLength > 1 ? spParam[1] : "";

            if(iSpParamLength > 2){
                for(int j = 2; j < iSpParamLength; j++){
                    sValue = sValue + "=" + spParam[j];
                }
            }

            // Merge rule used across the class. The first "v1" is stored as a String, a second
            // "v2" turns it into ["v1","v2"], and a third gives ["v1","v2","v3"].
            if(this.hmParameter == null || this.hmParameter.get(sKeyName) == null){
                this.hmParameter.put(sKeyName, sValue);
            }else{
                // A single String becomes a two-element array holding the old value and then the
                // new one.
                if(this.hmParameter.get(sKeyName) instanceof String){
                    String[] value = new String[]{(String)this.hmParameter.get(sKeyName)};

                    int valueLen = value.length;
                    String[] newValue = new String[valueLen + 1];

                    for(int j = 0; j < valueLen; j++){
                        newValue[j] = value[j];
                    }

                    newValue[valueLen] = sValue;

                    this.hmParameter.put(sKeyName, newValue);
                }else{
                    // An existing array is copied into one that is one element longer, with the
                    // new value last.
                    String[] value = (String[])this.hmParameter.get(sKeyName);

                    int valueLen = value.length;
                    String[] newValue = new String[valueLen + 1];

                    for(int j = 0; j < valueLen; j++){
                        newValue[j] = value[j];
                    }

                    newValue[valueLen] = sValue;

                    this.hmParameter.put(sKeyName, newValue);
                }
            }
        }
    }

    /**
     * Parts are read in body order, and each one is either merged as a parameter or ends the loop
     * as the file part.
     */
    private void initMultipart() throws Exception {
        if(this.hsRequest == null){
            logExec(this.hsEvent, this.settingVo, "FATAL", "request cannot be null");
            throw new IllegalArgumentException("request cannot be null");
        }

        MultipartParser parser = new MultipartParser(this.hsRequest, true, true, "UTF-8");

        Part part;
        while ((part = parser.readNextPart()) != null) {
            String sKeyName = part.getName();
            // A nameless part aborts the whole request after logging; nothing read so far is
            // returned.
            if(sKeyName == null){
                logExec(this.hsEvent, this.settingVo, "FATAL", "Malformed input: parameter name missing (known Opera 7 bug)");
                throw new IOException("Malformed input: parameter name missing (known Opera 7 bug)");
            }

            // Text fields follow the same String / String[] merge rule as the query string.
            if (part.isParam() == true) {
                ParamPart paramPart = (ParamPart) part;
                String sValue = paramPart.getStringValue();

                if(this.hmParameter == null || this.hmParameter.get(sKeyName) == null){
                    this.hmParameter.put(sKeyName, sValue);
                }else{
                    if(this.hmParameter.get(sKeyName) instanceof String){
                        String[] value = new String[]{(String)this.hmParameter.get(sKeyName)};

                        int valueLen = value.length;
                        String[] newValue = new String[valueLen + 1];

                        for(int j = 0; j < valueLen; j++){
                            newValue[j] = value[j];
                        }

                        newValue[valueLen] = sValue;

                        this.hmParameter.put(sKeyName, newValue);
                    }else{
                        String[] value = (String[])this.hmParameter.get(sKeyName);

                        int valueLen = value.length;
                        String[] newValue = new String[valueLen + 1];

                        for(int i = 0; i < valueLen; i++){
                            newValue[i] = value[i];
                        }

                        newValue[valueLen] = sValue;

                        this.hmParameter.put(sKeyName, newValue);
                    }
                }
            } else if (part.isFile() == true) {
                // it's a file part
                FilePart filePart = (FilePart) part;

                // A file part without a stream fails the request instead of being stored.
                if (filePart.getInputStream() == null) {
                    logExec(this.hsEvent, this.settingVo, "FATAL", "Multipart file stream is null");
                    throw new Exception(("Multipart file stream is null"));
                }else{
                    // The part and its parser are kept so the caller can read the file data and
                    // any later parts. Because the loop stops here, form fields that come after
                    // the first file are not in the map.
                    this.hmParameter.put("objPart", part);
                    this.hmParameter.put("objParser", parser);

                    /**
                     * 파일파라미터는 1번만 처리할 수 있다.
                     */
                    break;
                }
            }
        }
    }

    /**
     * Non-multipart path that relies on the container's decoded parameter map.
     */
    private void initNoneMultipart() throws Exception {
        Map mMap = this.hsRequest.getParameterMap();

        Set sSet = mMap.entrySet();

        Iterator iIter = sSet.iterator();

        while(iIter.hasNext()){
            Map.Entry entry = (Map.Entry)iIter.next();

            String key = (String)entry.getKey().toString();
            String[] value = (String[])entry.getValue();

            // An empty array becomes "", one value becomes a String, and several values keep the
            // container's array as is.
            if(value == null || value.length == 0){
                this.hmParameter.put(key, "");
            }else if(value.length > 1){
                this.hmParameter.put(key, value);
            }else{
                this.hmParameter.put(key, value[0]);
            }
        }
    }

    /**
     * Unpacks the payload carried in k00, k01, k10 or k11, then normalises k14 for html5 uploads
     * from Mac clients.
     */
    private void parameterSettingExecute() throws Exception {
        String strParameter = "";

        String k00_strParameter = (String)this.hmParameter.get("k00");
        String k01_strParameter = (String)this.hmParameter.get("k01");
        String k10_strParameter = (String)this.hmParameter.get("k10");
        String k11_strParameter = (String)this.hmParameter.get("k11");

        // Only the first non-empty key in the order k00, k01, k10, k11 is used; any later ones
        // stay in the map untouched. secureMode records the choice as "1" to "4".
        if(RaonUtils.getNullOrEmpty(k00_strParameter) == false){
            strParameter = k00_strParameter;
            this.hmParameter.remove("k00");
            this.hmParameter.put("secureMode", "1");
        }else if(RaonUtils.getNullOrEmpty(k01_strParameter) == false){
            strParameter = k01_strParameter;
            this.hmParameter.remove("k01");
            this.hmParameter.put("secureMode", "2");
        }else if(RaonUtils.getNullOrEmpty(k10_strParameter) == false){
            // For k10 and k11 the first 20 characters are taken as secureKey and the rest as the
            // payload. A 52-character value gives a key from indexes 0–19 and a 32-character
            // payload from index 20.
            strParameter = k10_strParameter.substring(20, k10_strParameter.length());
            this.hmParameter.put("secureKey", k10_strParameter.substring(0, 20));
            this.hmParameter.remove("k10");
            this.hmParameter.put("secureMode", "3");
        }else if(RaonUtils.getNullOrEmpty(k11_strParameter) == false){
            strParameter = k11_strParameter.substring(20, k11_strParameter.length());
            this.hmParameter.put("secureKey", k11_strParameter.substring(0, 20));
            this.hmParameter.remove("k11");
            this.hmParameter.put("secureMode", "4");
        }

        if(RaonUtils.getNullOrEmpty(strParameter) == false){
            // 원래 값은 "[C]" 접두어 키로 따로 보관한다.
            final HashMap<String, Object> hmParameterCustom = new HashMap<String, Object>();
            // Decrypted by the inherited getDecryptStringCommon using secureMode and secureKey;
            // only modes 3 and 4 set secureKey here.
            strParameter = getDecryptStringCommon(strParameter, (String)this.hmParameter.get("secureMode"), (String)this.hmParameter.get("secureKey"));

            // Entries are split on StaticVariables.strVertical, and each entry is split once on
            // StaticVariables.strFormfeed with -1 so an empty value survives. Entries with fewer
            // than two pieces are skipped, and pieces after the second are ignored.
            String[] spParam = strParameter.split(StaticVariables.strVertical);
            int spParamLen = spParam.length;
            for(int i = 0; i < spParamLen; i++){
                if(RaonUtils.getNullOrEmpty(spParam[i]) == false){
                    String[] spParamKeyValue = spParam[i].split(StaticVariables.strFormfeed, -1);
                    if(spParamKeyValue != null && spParamKeyValue.length >= 2){
                        String paramKey = spParamKeyValue[0];
                        String paramValue = spParamKeyValue[1];

                        // A k01 entry inside the payload rewrites values already in the map: "0"
                        // URL-decodes them and a positive integer decrypts them. Payload entries
                        // placed after k01 are added later and are left as sent.
                        if(paramKey.equals("k01") == true){
                            final Iterator<String> iterator = this.hmParameter.keySet().iterator();
                            while ( iterator.hasNext() )
                            {
                                final String strKey = iterator.next();
                                // Control and object entries are skipped. objPart and objParser
                                // are neither String nor String[], so the array cast below would
                                // throw on them.
                                if(strKey.equals("kc") == true
                                        || strKey.equals("objPart") == true
                                        || strKey.equals("objParser") == true
                                        || strKey.equals("raonk") == true
                                        || strKey.equals("secureMode") == true
                                        || strKey.equals("vc") == true
                                        || strKey.equals("cache_key") == true
                                        || strKey.equals("method") == true
                                        || strKey.equals("secureKey") == true){
                                    continue;
                                }

                                // k01이 "0"이면 k30, k21은 URL 디코딩만 하고 원래 키에 그대로 둔다.
                                if(paramValue.equals("0") == true && (strKey.equals("k30") == true || strKey.equals("k21") == true)){
                                    // With "0", k30 and k21 are only URL-decoded in place and get
                                    // no [C] copy.
                                    if(this.hmParameter.get(strKey) instanceof String){
                                        String value = (String)this.hmParameter.get(strKey);
                                        // This only replaces the value of an existing key, so the
                                        // key set being iterated does not change structurally.
                                        this.hmParameter.put(strKey, URLDecoder.decode(value, "UTF-8"));
                                    }else{
                                        String[] value = (String[])this.hmParameter.get(strKey);

                                        int valueLen = value.length;
                                        for(int j = 0; j < valueLen; j++){
                                            value[j] = URLDecoder.decode(value[j], "UTF-8");
                                        }
                                        this.hmParameter.put(strKey, value);
                                    }
                                }else{
                                    // The value before decoding is saved under a "[C]" key so both
                                    // forms stay available.
                                    if(this.hmParameter.get(strKey) instanceof String){
                                        String value = (String)this.hmParameter.get(strKey);
                                        hmParameterCustom.put("[C]"+strKey, value);
                                        try{
                                            if(paramValue.equals("0") == true){
                                                this.hmParameter.put(strKey, URLDecoder.decode(value, "UTF-8"));
                                            }else{
                                                // A non-numeric value makes parseInt throw, which
                                                // the catch below handles. Zero is handled above,
                                                // and a negative number leaves the value unchanged.
                                                if(Integer.parseInt(paramValue) > 0){
                                                    this.hmParameter.put(strKey, getDecryptStringCommon(value, (String)this.hmParameter.get("secureMode"), (String)this.hmParameter.get("secureKey")));
                                                }
                                            }
                                        }catch(Exception ex){
                                            // Failures are logged at INFO, the original value is
                                            // kept, and the remaining keys are still processed.
                                            logExec(this.hsEvent, this.settingVo, "INFO", "Key : " + strKey + ", Value : " + value + ", Exception : " + ex.toString());
                                        }
                                    }else{
                                        // Array elements are rewritten in place. Each element that
                                        // fails is logged and left as it was.
                                        String[] value = (String[])this.hmParameter.get(strKey);
                                        hmParameterCustom.put("[C]"+strKey, value);
                                        int valueLen = value.length;
                                        for(int j = 0; j < valueLen; j++){
                                            try{
                                                if(paramValue.equals("0") == true){
                                                    value[j] = URLDecoder.decode(value[j], "UTF-8");
                                                }else{
                                                    if(Integer.parseInt(paramValue) > 0){
                                                        value[j] = getDecryptStringCommon(value[j], (String)this.hmParameter.get("secureMode"), (String)this.hmParameter.get("secureKey"));
                                                    }
                                                }
                                            }catch(Exception ex){
                                                logExec(this.hsEvent, this.settingVo, "INFO", "Key : " + strKey + ", Value : " + value[j] + ", Exception : " + ex.toString());
                                            }
                                        }
                                        this.hmParameter.put(strKey, value);
                                    }
                                }
                            }
                        }

                        // Payload entries are merged with the usual rule. If a payload key matches
                        // a request parameter, the result is an array with the request value
                        // first.
                        if(this.hmParameter == null || this.hmParameter.get(paramKey) == null) {
                            this.hmParameter.put(paramKey, paramValue);
                        }else{
                            if(this.hmParameter.get(paramKey) instanceof String){
                                String[] value = new String[]{(String)this.hmParameter.get(paramKey)};

                                int valueLen = value.length;
                                String[] newValue = new String[valueLen + 1];

                                for(int j = 0; j < valueLen; j++){
                                    newValue[j] = value[j];
                                }

                                newValue[valueLen] = paramValue;

                                this.hmParameter.put(paramKey, newValue);
                            }else{
                                String[] value = (String[])this.hmParameter.get(paramKey);

                                int valueLen = value.length;
                                String[] newValue = new String[valueLen + 1];

                                for(int j = 0; j < valueLen; j++){
                                    newValue[j] = value[j];
                                }

                                newValue[valueLen] = paramValue;

                                this.hmParameter.put(paramKey, newValue);
                            }
                        }
                    }
                }
            }

            // The [C] copies are added only after the rewrite loop, so the key set does not grow
            // during iteration and the copies are not decoded themselves.
            if(hmParameterCustom.size() > 0){
                final Iterator<String> iteratorCustom = hmParameterCustom.keySet().iterator();
                while ( iteratorCustom.hasNext() )
                {
                    final String strKeyCustom = iteratorCustom.next();
                    this.hmParameter.put(strKeyCustom, hmParameterCustom.get(strKeyCustom));
                }
            }
        }

        // Applies only to the html5 runtime and to user agents containing "mac os" or "macos",
        // matched case-insensitively.
        if(this.settingVo.getRuntimes().equals("html5") == true){
            String strUserAgent = this.hsRequest.getHeader("User-Agent");
            if (strUserAgent != null && ((strUserAgent.toLowerCase()).indexOf("mac os") > -1 || (strUserAgent.toLowerCase()).indexOf("macos") > -1)) {
                try{
                    // If the class cannot be found, the exception is swallowed by the empty catch
                    // and k14 keeps its original form.
                    Class normalizerClass = Class.forName("java.text.Normalizer");

                    if(normalizerClass != null){
                        String k14_strOriginalFileName = (String)this.hmParameter.get("k14");
                        if(RaonUtils.getNullOrEmpty(k14_strOriginalFileName) == false){
                            // NFC turns a decomposed name into its composed form, for example "e"
                            // followed by a combining acute accent becomes the single character
                            // "é".
                            k14_strOriginalFileName = Normalizer.normalize(k14_strOriginalFileName, Normalizer.Form.NFC);
                            this.hmParameter.put("k14", k14_strOriginalFileName);
                        }
                    }
                }catch(Exception ex){

                }
            }
        }
    }
}
