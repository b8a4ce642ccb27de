/*
 * Collects a QR-result response into a ResultCode and one QrStamp from the values passed to
 * onElementValue. Fields named result and result_code are read from any element, while stamp
 * fields are taken only from qr_stamp elements. Dates are parsed with a pattern picked from the
 * default locale. Each callback only updates state, so callers read getResultCode and getStamp
 * once every value has arrived.
 */
package app.qrcode;

import android.app.Activity;

import app.settings.AppConfig;

import java.util.Locale;

import jp.gartador.rakuen.common.method.CommonMethod;

public class QrCodeResultHandler extends AppConfig {
	private String screenName = "QRCodeResult";
	
	private boolean resultOk = false;

	public enum ResultCode{
		NONE,       //不明
		SUCCESS,    //成功
		NOT_EXIST,  //QRコードが存在しない
		ALREADY_USED,   //すでに使用済み
		EXPIRED,    //有効期限切れ
	}
	/**
	 * Stays NONE until a result_code value is seen.
	 */
	private ResultCode resultCode = ResultCode.NONE;


	/**
	 * One stamp instance collects every qr_stamp value, so if several qr_stamp elements arrive,
	 * later values overwrite earlier ones field by field.
	 */
	private QrStamp stamp = new QrStamp( );

	public QrCodeResultHandler( Activity activity ) {
		super( activity );
	}
	
	@Override
	protected void onElementStart(String localName) {
	}

	@Override
	protected void onElementValue(String localName, String name, String value) {
		// Any exception thrown while handling one value, including one from a null name or value,
		// is caught and ignored, leaving the results of earlier callbacks intact.
		try {
			if( name.equals( "result" ) ) {
				if( value.equals( "OK" ) ) {
					resultOk = true;
				}
				else {
					resultOk = false;
				}
			}
			else if( name.equals( "result_code" ) ) {

				// Mapping: "1" gives NOT_EXIST, "2" ALREADY_USED and "3" EXPIRED; any other value,
				// including "0", counts as SUCCESS.
				if( value.equals( "1" ) ){
                    resultCode = ResultCode.NOT_EXIST;
                }
				else if( value.equals( "2" ) ){
                    resultCode = ResultCode.ALREADY_USED;
                }
				else if( value.equals( "3" ) ){
                    resultCode = ResultCode.EXPIRED;
                }
				else{
                    resultCode = ResultCode.SUCCESS;
                }
			}

			if( localName.equals( "root" ) ){
			}
			else if( localName.equals("qr_stamp" ) ) {
				if( name.equals( "id" ) ) {
					// Integer.valueOf throws NumberFormatException on a non-numeric value; the
					// catch at the end swallows it, so the id keeps its previous value.
					stamp.setId(Integer.valueOf(value));
				}
				else if( name.equals( "apps_id" ) ) {
					stamp.setAppsId(Integer.valueOf(value));
				}
				else if( name.equals( "title" ) ) {
					stamp.setTitle(value);
				}
				else if( name.equals( "quantity" ) ) {
					stamp.setQuantity(value);
				}
				else if( name.equals( "onetime_flag" ) ) {
					if( value.equals("1")){
						stamp.setEnabled(true);
					}else{
						stamp.setEnabled(false);
					}
				}
				else if( name.equals( "expiration_date_from" ) ) {
					// Locale.toString() gives strings such as "ja_JP" or "en_US". Any string
					// containing "ja", or exactly "zh_TW" or "yo", uses year-month-day. Any
					// containing "th" or "vi" uses day-month-year. Every other locale, for example
					// "en_US", uses month-day-year. contains() matches these letters anywhere in
					// the string.
					if( Locale.getDefault().toString().contains("ja")
							||Locale.getDefault().toString().equals("zh_TW")
							||Locale.getDefault().toString().equals("yo")) {
						stamp.setExpirationDateFrom(CommonMethod.parseDate( value, "yyyy-MM-dd" ) );
					}else{
						if(Locale.getDefault().toString().contains("th")
								||Locale.getDefault().toString().contains("vi")) {
							stamp.setExpirationDateFrom( CommonMethod.parseDate( value, "dd-MM-yyyy") );
						}else {
							stamp.setExpirationDateFrom(CommonMethod.parseDate(value, "MM-dd-yyyy"));
						}
					}
				}
				else if( name.equals( "expiration_date_to" ) ) {

					if( Locale.getDefault().toString().contains("ja")
							||Locale.getDefault().toString().equals("zh_TW")
							||Locale.getDefault().toString().equals("yo")) {
						stamp.setExpirationDateTo(CommonMethod.parseDate( value, "yyyy-MM-dd" ) );
					}else{
						if(Locale.getDefault().toString().contains("th")
								||Locale.getDefault().toString().contains("vi")) {
							stamp.setExpirationDateTo( CommonMethod.parseDate( value, "dd-MM-yyyy") );
						}else {
							stamp.setExpirationDateTo(CommonMethod.parseDate(value, "MM-dd-yyyy"));
						}
					}
				}
				else if( name.equals( "image_id" ) ) {
					stamp.setImageId(Integer.valueOf(value));
				}
				else if( name.equals( "enabled" ) ) {
					if( value.equals("1")){
						stamp.setEnabled(true);
					}else{
						stamp.setEnabled(false);
					}
				}
				else if( name.equals( "created" ) ) {
					// Same locale choice as for the expiration dates, with an HH:mm:ss time part
					// added to each pattern.
					if( Locale.getDefault().toString().contains("ja")
							||Locale.getDefault().toString().equals("zh_TW")
							||Locale.getDefault().toString().equals("yo")) {
						stamp.setCreated(CommonMethod.parseDate( value, "yyyy-MM-dd HH:mm:ss" ) );
					}else{
						if(Locale.getDefault().toString().contains("th")
								||Locale.getDefault().toString().contains("vi")) {
							stamp.setCreated( CommonMethod.parseDate( value, "dd-MM-yyyy HH:mm:ss") );
						}else {
							stamp.setCreated(CommonMethod.parseDate(value, "MM-dd-yyyy HH:mm:ss"));
						}
					}

				}
				else if( name.equals( "modified" ) ) {
					if( Locale.getDefault().toString().contains("ja")
							||Locale.getDefault().toString().equals("zh_TW")
							||Locale.getDefault().toString().equals("yo")) {
						stamp.setModified(CommonMethod.parseDate( value, "yyyy-MM-dd HH:mm:ss" ) );
					}else{
						if(Locale.getDefault().toString().contains("th")
								||Locale.getDefault().toString().contains("vi")) {
							stamp.setModified( CommonMethod.parseDate( value, "dd-MM-yyyy HH:mm:ss" ) );
						}else {
							stamp.setModified(CommonMethod.parseDate(value, "MM-dd-yyyy HH:mm:ss"));
						}
					}
				}
				else if( name.equals( "expiration_date_from_year" ) ) {
					// The split date parts are stored as the raw strings received, with no parsing
					// or locale handling.
					stamp.setExpirationDateFromYear(value);
				}
				else if( name.equals( "expiration_date_from_month" ) ) {
					stamp.setExpirationDateFromMonth(value);
				}
				else if( name.equals( "expiration_date_from_day" ) ) {
					stamp.setExpirationDateFromDay(value);
				}
				else if( name.equals( "expiration_date_to_year" ) ) {
					stamp.setExpirationDateToYear(value);
				}
				else if( name.equals( "expiration_date_to_month" ) ) {
					stamp.setExpirationDateToMonth(value);
				}
				else if( name.equals( "expiration_date_to_day" ) ) {
					stamp.setExpirationDateToDay(value);
				}


			}
		}
		catch( Exception e ) {
			
		}
	}

	/**
	 * Returns the live instance held by this handler, not a copy, so later callbacks still change
	 * it.
	 */
	public QrStamp getStamp( ) {
		return stamp;
	}

	public ResultCode getResultCode(){
		return resultCode;
	}

}
