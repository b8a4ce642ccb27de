/*
 * Collects the result code, points, expiry date, rank-up stage and auth token from the child
 * elements of a root XML element through the onElementValue callback. The expiry date is also
 * split into year, month and a day part. These fields stay null until their element is seen. A
 * separate entries list can be reset or dropped, and sha256Hex turns a string into a lowercase hex
 * SHA-256 digest.
 */
package app.settings;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.gartador.rakuen.common.method.CommonMethod;

import app.xml.XmlHandler;

public class PointResponse extends XmlHandler {

    public PointResponse(){
        entries = new ArrayList();
    }

    @Override
    protected void onElementValue(String tag, String name, String content){
        // Any exception is swallowed, including a limit_date that cannot be split. limitDate is
        // assigned before the split, so it keeps the raw text even when the parts are not set.
        try {

            if(tag.equals("root")){
                if(name.equals("result_code")){
                    resultCode = content;
                }
                else if(name.equals("points")){
                    points = content;
                }
                else if(name.equals("limit_date")) {
                    limitDate = content;
                    //点数有効期限
                    Date limitDateTime = CommonMethod.parseDate(limitDate, "yyyy-MM-dd");
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd/HH");
                    String limitYMDArry[] = simpleDateFormat.format(limitDateTime).split("/");
                    limitYear = limitYMDArry[0];
                    limitMonth = limitYMDArry[1];
                    limitHour = limitYMDArry[2];
                }
                else if(name.equals("rankup_stage")){
                    rankupStage = content;
                }
                else if(name.equals("auth_token")){
                    authToken = content;
                    sha256Hex(authToken);
                }
            }
        }
        catch(Exception e){ }
    }

    public String getAuthToken(){
        return authToken;
    }

    public String getPoints(){
        return points;
    }

    public String getLimitHour(){
        return limitHour;
    }

    public String getLimitMonth(){
        return limitMonth;
    }

    public String getLimitYear(){
        return limitYear;
    }

    public String getRankupStage(){
        return rankupStage;
    }

    public void clearEntries() {

        // The old list is cleared and then replaced by a new one, so a caller holding the old
        // reference sees it emptied. This also recovers after releaseEntries has set the list to
        // null.
        if ( entries != null && entries.size() != 0 ) {

            entries.clear();
        }

        entries = new ArrayList();
    }

    public void releaseEntries() {

        if ( entries != null ) {

            entries.clear();
            entries = null;
        }
    }

    public String sha256Hex(String message) {
        try{
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] cipher_byte = md.digest(message.getBytes("UTF-8"));
            StringBuffer sb = new StringBuffer();
            for(int i = 0; i < cipher_byte.length; i++){
                // Masking with 0xff turns a negative byte such as -1 into 255 ("ff"), and values
                // under 16 get a leading zero (10 becomes "0a"). The result is therefore always 64
                // hex characters.
                String tmp = Integer.toHexString(cipher_byte[i] & 0xff);
                if(tmp.length() == 1){
                    sb.append('0');
                }
                sb.append(tmp);
            }
            return sb.toString();
        }catch(Exception e){
            // A missing SHA-256 algorithm or UTF-8 encoding, or a null message, surfaces as an
            // unchecked RuntimeException.
            throw new RuntimeException(e);
        }
    }

    private ArrayList entries;
    public String rankupStage;
    public String resultCode;
    public String points;

    public String limitDate;
    public String limitYear;
    public String limitMonth;
    public String limitHour;

    public String authToken;
}
