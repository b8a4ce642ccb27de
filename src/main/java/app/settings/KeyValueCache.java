/*
 * Parses an XML response of root records into a map from id to a one-entry name/value map, plus a
 * list of user ids and the last id seen. Each record carries id, users_id, name, value, created
 * and modified. onElementValue stores each child value in the current-record fields. At the close
 * of a root element, onElementEnd commits the record and resets those fields for the next one.
 * When load is called with forceLoad, records created within 30 seconds of a reference record are
 * reconciled by their dates, which can wipe values already collected. Result text and an error
 * flag come from result and error elements.
 */
package app.settings;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import jp.gartador.rakuen.common.method.CommonMethod;

import app.xml.XmlHandler;

public class KeyValueCache extends XmlHandler {

    public KeyValueCache() {

    }

    /**
     * Collected maps, lists and reference dates are not reset here, so a second load into the same
     * instance adds to the earlier results.
     */
    public void load(String xml, boolean forceLoad) {

        // Set before parsing, so the forceLoad of this call applies to this load.
        replace = forceLoad;
        super.parseXml(xml);
    }

    public boolean hasError() {

        return errorFlag;
    }

    @Override
    protected void onElementValue(String tag, String name, String content) {

        try {

            // Only children of a root element are read. Any exception here, such as a users_id
            // that is not a number, is swallowed and leaves that field unchanged.
            if ( tag.equals("root") ) {

                // ID
                if ( name.equals("id") ) {

                    currentId = content;
                }
                // USERS_ID
                else if ( name.equals("users_id") ) {

                    // users_id is zero-padded to seven digits, so 123 becomes "0000123"; a value
                    // with more digits is kept whole.
                    currentUserId = String.format("%1$07d", Integer.valueOf(content));
                }
                // NAME
                else if ( name.equals("name") ) {

                    currentName = content;
                }
                // VALUE
                else if ( name.equals("value") ) {

                    currentValue = content;
                }
                // Result
                else if ( name.equals("result") ) {

                    // Any result element marks the response "ok"; its content is ignored.
                    result = "ok";
                }
                // created
                else if ( name.equals("created") ) {

                    // The date pattern depends on the default locale string. One containing "ja",
                    // or exactly "zh_TW" or "yo", reads year first; one containing "th" or "vi"
                    // reads day first; every other locale reads month first.
                    if ( Locale.getDefault().toString().contains( "ja") || Locale.getDefault().toString().equals( "zh_TW" ) || Locale.getDefault().toString().equals( "yo" ) ) {

                        createdDate = CommonMethod.parseDate( content, "yyyy-MM-dd HH:mm:ss" );
                    }
                    else  if ( Locale.getDefault().toString().contains( "th") || Locale.getDefault().toString().contains( "vi" ) ) {

                        createdDate = CommonMethod.parseDate( content, "dd-MM-yyyy HH:mm:ss" );
                    }
                    else {

                        createdDate = CommonMethod.parseDate( content, "MM-dd-yyyy HH:mm:ss" );
                    }
                }
                // modified
                else if ( name.equals("modified") ) {

                    // Same locale rule as for created.
                    if ( Locale.getDefault().toString().contains( "ja") || Locale.getDefault().toString().equals( "zh_TW") || Locale.getDefault().toString().equals( "yo" ) ) {

                        modifiedDate = CommonMethod.parseDate( content, "yyyy-MM-dd HH:mm:ss" );
                    }
                    else  if ( Locale.getDefault().toString().contains( "th") || Locale.getDefault().toString().contains( "vi" ) ) {

                        modifiedDate = CommonMethod.parseDate( content, "dd-MM-yyyy HH:mm:ss" );
                    }
                    else {

                        modifiedDate = CommonMethod.parseDate( content, "MM-dd-yyyy HH:mm:ss" );
                    }
                }
                // error
                else if ( name.equals("error") ) {

                    // An empty error element still sets the flag but keeps the previous result
                    // text.
                    if ( content.length() > 0 ) {

                      result = content;
                    }

                    errorFlag = true;
                }
            }
        }
        catch(Exception e){ }
    }

    /**
     * Called at the end of each element. At the end of a root element, its record is written once
     * its id, name and value are all non-empty, and then all current fields are reset.
     */
    @Override
    protected void onElementEnd(String content) {

        if ( ! content.equals("root") ) {

            return;
        }

        // children add
        if ( ! currentId.isEmpty() && ! currentId.equals("") && ! currentName.isEmpty() && ! currentName.equals("") && ! currentValue.isEmpty() && ! currentValue.equals("") ) {

            //--------------------------------------------------------------------
            // 作成日時の差が30秒を超える場合はそのまま書き込む
            //--------------------------------------------------------------------
            boolean writable = true;
            if ( replace ) {

                // Only the first committed record's dates become the reference. lastCreated is
                // never moved afterwards, so every later record, even in a later load on this
                // instance, is compared with that first one.
                if ( lastCreated == null ) {

                    lastCreated = createdDate;
                    lastModified = modifiedDate;
                }
                else if ( lastCreated != null && createdDate != null ) {

                    int cd_compare  = createdDate.compareTo( lastCreated );
                    // Times are compared in whole seconds. With a reference created at 10:00:00, a
                    // record created at 10:00:20 counts as the same sequence (difference 20). One
                    // created at 10:01:00 does not (difference 60) and is written without touching
                    // the map.
                    boolean sure_id_sequece = ( cd_compare == 0 ) ? true : ( ( Math.abs( ( createdDate.getTime() / 1000 ) - ( lastCreated.getTime() / 1000 ) ) <= 30 ) ? true : false );
                    if ( sure_id_sequece ) {

                        // 作成時間の比較
                        if ( cd_compare > 0 ) {

                            // 作成時間が後のデータ 消してから登録
                            valuesById.clear();
                        }
                        else {

                            // 変更日時の比較
                            int md_compare = modifiedDate.compareTo( lastModified );
                            if ( md_compare == 0 ) {

                                // 変更日時も同じ場合 先に登録してあった方の値を使う
                                writable = false;
                            }
                            else if ( md_compare > 0 ) {

                                // 変更日時が後のデータ 消してから登録
                                valuesById.clear();
                            }
                            else {

                                // 変更日時が前のデータ 作成時間も前であればスキップ
                                if ( cd_compare < 0 ) {

                                    // When creation times are equal but this record was modified
                                    // earlier, writable stays true, and the record is written over
                                    // any entry with the same id without clearing the map.
                                    writable = false;
                                }
                            }
                        }
                    }
                }
            }

            // 書き込み不可であれば何もしない
            if ( ! writable ) {

                // 何もしない
            }
            else {

                // 書き込み可
                HashMap<String, String> currentValuePair = new HashMap<String, String>();
                // Each id maps to a fresh map holding only this one name/value pair, so a repeated
                // id replaces the earlier pair instead of adding to it.
                currentValuePair.put( currentName, currentValue );
                valuesById.put( currentId, currentValuePair );
            }
        }

        if ( ! currentId.isEmpty() && ! currentId.equals("") && ! currentUserId.isEmpty() && ! currentUserId.equals("") ) {

            userIdsById.put( currentId, currentUserId );
        }

        if ( ! currentUserId.isEmpty() && ! currentUserId.equals("") ) {

            // Every root carrying a users_id appends it here, so this list can hold the same id
            // more than once.
            userIds.add( currentUserId );
        }

        if ( ! currentId.isEmpty() && ! currentId.equals("") ) {

            lastId = currentId;
        }

        // The dates are not reset with these fields, so a record with no created or modified
        // element reuses the previous record's dates.
        currentId = "";
        currentUserId = "";
        currentName = "";
        currentValue = "";
    }

    /**
     * Null until a root with a non-empty id has been committed.
     */
    public String getLastId() {

        return lastId;
    }

    public String getResult() {

        return result;
    }

    public ArrayList getUserIds() {

        return userIds;
    }

    public HashMap getValuesById() {

        return valuesById;
    }

    private HashMap userIdsById = new HashMap();
    private HashMap valuesById = new HashMap();
    private ArrayList userIds = new ArrayList();
    private String currentId = "";
    private String lastId;
    private String currentUserId = "";
    private String currentName = "";
    private String currentValue = "";
    private String result = "";
    private Date createdDate = null;
    private Date modifiedDate = null;
    private Date lastCreated = null;
    private Date lastModified = null;
    private boolean replace = false;
    private boolean errorFlag = false;
}
