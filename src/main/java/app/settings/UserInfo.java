package app.settings;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import app.storage.AppSettings;
import app.xml.XmlHandler;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.method.CommonMethod;

public class UserInfo extends XmlHandler {
	//ルート画面ののインスタンスへの参照
	RootActivityImpl rootActivity;
	
	//コンテキスト
	private Context _context;

	//セーブデータの名前
	private String dataName = "UserData";
	
	public Set unreadNewsIds;
	public Set unreadCouponIds;
	public Set unreadTimelineIds;


	private AppCommonData session = new AppCommonData();

	private String appId="";
			private String cardNumberAppId="";
			private String shopKey ="";

			private String gender="";

		private String age="";

			private String jobs="";
		
		private String propertyParam1="";
		private String propertyParam2="";
		private String transferCode ="";
			private String reservedText ="";
			private String reservedValue="";
	
	private String memberId="";
	private String userName="";
	private String userBirthday="";
	private String birthday;
	private boolean pushMessageOn = true;
	private boolean reservedFlag = false;
	
		private String propertyValue="";


	private String pushDeviceIdFcm="";

	
	private int reservedCount=0;
	
	// 会員証　 
	private String membershipNumber="";
	private String cardNumber1 ="";
	private String cardNumber2 ="";
	private String cardNumber3 ="";
	private String cardNumber4 ="";
	private String membershipName ="";

	private boolean reservedState = false;
		private boolean reservedOption = false;
	private String appVersion = "";
		private String appVersionSent = "";

	private String accessToken="";
				// 未読情報
			public int unreadNewsAddNum = 0;
		private int unreadCouponAddNum = 0;
		private int unreadTimelineAddNum = 0;
		private int unreadStampAddNum = 0;
		private boolean membershipCardDesignChangeable = false;
		
	//引き継ぎコードの作成日
	private Date createdDate ;
		
	private int userImageId = 0;
	
	// 複数店舗に対応するためのパラメータ
	private ArrayList memberships = new ArrayList();
		private ShopMembership currentShop = null;
	private String stampRank = "";
	private int rankupCount = 0;
	private String stampLabel = "";
			private String cardNumberFuture = "";

	//XML解析時用
	private String currentParamName ="";

	private ArrayList shopIds = null;

		private int couponStep = 0;
		/** 詳細を開いているクーポンの ID (CouponDetailFragment) */
		private int couponId = -1;
		
		public String getMembershipNumber() {
			return membershipNumber;
		}

		public String getCardNumber1() {
			return cardNumber1;
		}

		public String getCardNumber2() {
			return cardNumber2;
		}

		public String getCardNumber3() {
			return cardNumber3;
		}

		public String getCardNumber4() {
			return cardNumber4;
		}
		public String getPropertyValue() {
			return propertyValue;
		}
		public String getGender() {
			return gender;
		}

		public String getMemberId() {
			return memberId;
		}

		public int getUserImageId() {
			return userImageId;
		}

	public String getUserName() {
		return userName;
	}

		public boolean isPushMessageOn() {
			return pushMessageOn;
		}

		public String getStampRank() {
			return stampRank;
		}

		public String getJobs() {
		return jobs;
	}

	
	public void clearUnreadLists(){
    	//未読ニュース等のID格納用リスト更新処理
		if(unreadNewsIds != null && unreadNewsIds.isEmpty() == false && unreadNewsIds.size() != 0){
			unreadNewsIds.clear();
		}
		unreadNewsIds = new HashSet();
		if(unreadCouponIds != null && unreadCouponIds.isEmpty() == false && unreadCouponIds.size() != 0){
			unreadCouponIds.clear();
		}
		unreadCouponIds = new HashSet();
		if(unreadTimelineIds != null && unreadTimelineIds.isEmpty() == false && unreadTimelineIds.size() != 0){
			unreadTimelineIds.clear();
		}
		unreadTimelineIds = new HashSet();
	
		unreadNewsAddNum = 0;
			unreadCouponAddNum = 0;
			unreadTimelineAddNum = 0;
			unreadStampAddNum = 0;
			
			this.stampRank = "regular";			
			this.memberships.clear();
			this.shopIds = new ArrayList();
	
	}

	public boolean isMembershipCardDesignChangeable() {
		return membershipCardDesignChangeable;
	}

	//リソース開放
	public void clear(){
		 _context = null;
		session = null;
		
		rootActivity = null;
	

		appId="";
				cardNumberAppId="";
			
			gender="";

			age="";
			
			jobs="";
			propertyParam1="";
			propertyParam2="";
			transferCode ="";
				reservedText ="";
				reservedValue="";
		
		memberId="";
		userName="";
		userBirthday = "";		
		birthday = "";
		pushMessageOn = true;
		reservedFlag = false;
		
				propertyValue="";

		pushDeviceIdFcm = "";
		
		userImageId=0;
		reservedCount=0;
		
		// 会員証　
		membershipNumber="";
		cardNumber1 ="";
		cardNumber2 ="";
		cardNumber3 ="";
		cardNumber4 ="";
		
		reservedState = false;
			reservedOption = false;
		appVersion = "";
			appVersionSent = "";
	//accessTokenは保持しておく
					// 未読情報
				unreadNewsAddNum = 0;
		if(unreadNewsIds != null){
			unreadNewsIds.clear();
			unreadNewsIds = null;
		}
		unreadCouponAddNum = 0;
			if(unreadCouponIds != null){
				unreadCouponIds.clear();
				unreadCouponIds = null;
			}
			unreadTimelineAddNum = 0;
			if(unreadTimelineIds != null){
				unreadTimelineIds.clear();
				unreadTimelineIds = null;
			}
			unreadStampAddNum = 0;
			membershipCardDesignChangeable = false;
			createdDate = null;

		if(memberships != null){
			memberships.clear();
			memberships = null;
		}
			
			currentShop = null;
		stampRank = "";
		rankupCount = 0;
		stampLabel = "";
			cardNumberFuture = "";

		//XML解析時用
		currentParamName ="";

		if(shopIds != null){
			shopIds.clear();
			shopIds = null;
		}

			couponStep = 0;
	
		
	}
	
		//コンストラクタ
		public UserInfo(Activity activity){
			super();
			this._context = activity.getApplicationContext();

			//この時点ではすでに作られていて、Activityにキャストからインスタンス化
			this.rootActivity = (RootActivityImpl)activity;

			this.cardNumberAppId = "255";
			this.appId = this.rootActivity.appId;

			/*ミドルセイブからIDを読み込む*/
			this.memberId = AppSettings.getInstance(_context).getUserId(this.rootActivity.appId);;
									
			/*ミドルセイブから引き継ぎ用コードを読み込む*/
			this.transferCode = AppSettings.getInstance(_context).getTransferCode(this.rootActivity.appId);
			/*ミドルセイブからアクセストークンを読み込む*/
			this.accessToken = AppSettings.getInstance(_context).getAccessToken(this.rootActivity.appId);

			//アプリバージョンを取得
			PackageManager packageManager = activity.getPackageManager();
			PackageInfo info = null;
			try {
				info = packageManager.getPackageInfo(activity.getPackageName(), 0);
				this.appVersion = info.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				//ここでのエラーは考慮しない
			}

			}

		//値をセットするメソッドをまとめる
		public void setMembershipName(String membershipName) {
		this.membershipName = membershipName;
	}


			//setShopKey
		public void setShopKey(String appSiteKey) {
		this.shopKey = appSiteKey;
	}

	public void setTransferCode(String transferCode) {
		this.transferCode = transferCode;
	}

	public void setCouponId(int couponId) {
		this.couponId = couponId;
	}

	public void setCouponStep(int couponStep) {
		this.couponStep = couponStep;
	}

	public void setStampLabel(String stampLabel) {
		this.stampLabel = stampLabel;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public void setPropertyParam1(String propertyParam1) {
		this.propertyParam1 = propertyParam1;
	}

	public void setPropertyParam2(String propertyParam2) {
		this.propertyParam2 = propertyParam2;
	}

	public void setUserBirthday(String userBirthday) {
		this.userBirthday = userBirthday;
	}

	public void setMembershipNumber(String membershipNumber) {
		this.membershipNumber = membershipNumber;
	}

	public void setCardNumber1(String cardNumber1) {
		this.cardNumber1 = cardNumber1;
	}

	public void setCardNumber2(String cardNumber2) {
		this.cardNumber2 = cardNumber2;
	}

	public void setCardNumber3(String cardNumber3) {
		this.cardNumber3 = cardNumber3;
	}

	public void setCardNumber4(String cardNumber4) {
		this.cardNumber4 = cardNumber4;
	}

	public void setPropertyValue(String propertyValue) {
		this.propertyValue = propertyValue;
	}

		public void setGender(String gender) {
		this.gender = gender;
	}

		public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

		public void setUserImageId(int userImageId) {
		this.userImageId = userImageId;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/** 設定の画面で入力したメールアドレス */
	private String mailAddress = "";

	public String getMailAddress() {
		return mailAddress;
	}

	public void setMailAddress(String mailAddress) {
		this.mailAddress = mailAddress;
	}

		public void setPushMessageOn(boolean pushMessageOn) {
		this.pushMessageOn = pushMessageOn;
	}

		public void setStampRank(String stampRank) {
		this.stampRank = stampRank;
	}

		public void setJobs(String jobs) {
		this.jobs = jobs;
	}

	public void setCardNumberFuture(String cardNumberFuture) {
		this.cardNumberFuture = cardNumberFuture;
	}
	
		/*ユーザ情報を入れる*/
	@Override
	protected void onElementValue(String parentName, String elementName, String content){
		try{
			//親要素がルート要素の時
			if(parentName.equals("root")){
				//id
				if(elementName.equals("id")){
					if(memberId.length() == 0){
					//不足している分については0を挿入します	
					setMemberId(String.format("%1$07d", Integer.valueOf(content)));
					}
				}

				else if(elementName.equals("stamp_rank")){
					if(content != null && content.length() != 0 && !content.equals("")){
						this.stampRank = content;
					}
					else{
						this.stampRank = "regular";
					}
				}

				else if(elementName.equals("stamp_label")){
					if(content != null  && !content.equals("") && content.length() != 0){
						this.stampLabel = content;
					}
					else{
						this.stampLabel = "";
					}
				}

				else if(elementName.equals("rankup_count")){
					this.rankupCount = Integer.valueOf(content);
				}

				else if(elementName.equals("membership_name")){
					this.membershipName = content;
				}

				//4個に分けて持っているアプリの場合に配列になる
				else if(elementName.equals("membership_number")){
					String[] stringArray = content.trim().split(",");
					this.cardNumber1 = stringArray[0];

					if(stringArray.length > 1){
						this.cardNumber2 = stringArray[1];
						this.cardNumber3 = stringArray[2];
						this.cardNumber4 = stringArray[3];
					}
				}

				//複数店舗向け対応
				else if(elementName.startsWith("membership_numbers")){
					if(elementName.endsWith("_id") == true){
						//_idで終わるときは、このタグに囲まれたデータの始まりと判断してリストデータ起動
						if(elementName.endsWith("_shops_id") == false){
							memberships.add(new MemberInfo());
							currentShop = ((ShopMembership)memberships.get(memberships.size()-1));
							currentShop.setId(content);
							}
							//_shops_idの場合は店舗IDを登録する
						else{
							currentShop.setShopId(content);
							shopIds.add(Integer.valueOf(content));
						}
					}
					
					else if(elementName.endsWith("_shops_name") == true){
						currentShop.setShopName(content);
					}
					else if(elementName.endsWith("_membership_number") == true){
						currentShop.setMembershipNumber(content);
					}
					else if(elementName.endsWith("_membership_name") == true){
						currentShop.setMembershipName(content);
					}
				}
				
				
				//複数店舗でない場合、membership_name, membership_numberはParamsに入って送信される

				//めんばーシッップカードに関する変数
				else if(elementName.equals("membership_card_design_changeable") == true){
					//1の場合にTrueになる
					String tempChangeable = content;
					if(tempChangeable.equals("1")){
						this.membershipCardDesignChangeable = true;
					}
				}
				else if(elementName.equals("multiple_coupon_current_step") == true){
					this.couponStep = Integer.parseInt(content);
				}
				

				else if(elementName.equals("access_token")){
					this.accessToken = content;
				}
			}
			
			
			else if(parentName.equals("params")){
				if(elementName.equals("name")){
					currentParamName = content;
				}
				else if(elementName.equals("value")){
					if(currentParamName.equals("TRANSFER_CODE")){
						transferCode = content;
					}
					else if(currentParamName.equals("device_type")){
					}
					else if(currentParamName.equals("USER_IMAGE_ID")){
						userImageId = Integer.valueOf(content);
					}
					else if(currentParamName.equals("USER_NAME")){
						userName = content;
					}
					
					else if(currentParamName.equals("USER_BIRTHDAY")){
						userBirthday = content;
					}
					else if(currentParamName.equals("gender")){
						gender = content;
					}

					else if(currentParamName.equals("age")){
						age = content;
					}

					else if(currentParamName.equals("jobs")){
						jobs = content;
					}

					else if(currentParamName.equals("property_param1")){
						propertyParam1 = content;
					}

					else if(currentParamName.equals("property_param2")){
						propertyParam2 = content;
					}
					else if(currentParamName.equals("UNREAD_NEWS_ADDNUM")){

						this.unreadNewsAddNum = Integer.valueOf(content);
					}

					else if(currentParamName.equals("UNREAD_NEWS_LIST")){
						if(content != null && content.contains(",")){
							String[] newsIdsArray = content.split(",");
							unreadNewsIds = new HashSet(Arrays.asList(newsIdsArray));
						}
						else{
							unreadNewsIds = new HashSet();
							if(content != null && !content.equals("") && !content.equals(" ")){
								unreadNewsIds.add(content);
							}
							else{
								return;
							}
						}
					}

					else if(currentParamName.equals("UNREAD_COUPON_ADDNUM")){
						this.unreadCouponAddNum = Integer.valueOf(content);
					}

					else if(currentParamName.equals("UNREAD_COUPON_LIST")){
						if(content != null && content.contains(",")){
							String[] couponIdsArray = content.split(",");
							unreadCouponIds = new HashSet(Arrays.asList(couponIdsArray));
						}
						else{
							unreadCouponIds = new HashSet();
							if(content != null && !content.equals("") && !content.equals(" ")){
								unreadCouponIds.add(content);
							}
							else{
								return;
							}
						}
					}

					else if(currentParamName.equals("UNREAD_TIMELINE_ADDNUM")){
						this.unreadTimelineAddNum = Integer.valueOf(content);
					}

					else if(currentParamName.equals("UNREAD_TIMELINE_LIST")){
						if(content != null && content.contains(",")){
							String[] timelineIdsArray = content.split(",");
							unreadTimelineIds = new HashSet(Arrays.asList(timelineIdsArray));
						}
						else{
							unreadTimelineIds = new HashSet();

							if(content != null && !content.equals("") && !content.equals(" ")){
								unreadTimelineIds.add(content);
							}
							else{
								return;
							}
						}
					}

					else if(currentParamName.equals("UNREAD_STAMP_ADDNUM")){
						this.unreadStampAddNum = Integer.valueOf(content);
					}

					else if(currentParamName.equals("push_device_id_fcm")){
						this.pushDeviceIdFcm = content;
					}

					else if(currentParamName.equals("push_message_on_flag")){
						//"0":false, それ以外:true
						String flagStr = content;
						if(flagStr.equals("0")){
							pushMessageOn = false;
						}
						else{
							pushMessageOn = true;
						}
					}

					else if(currentParamName.equals("push_message_badge")){
						//ここでは何もしない
					}
										
					//特定のアプリIDのみcard_numberにする
					else if(currentParamName.equals("membership_number") && !this.appId.equals(this.cardNumberAppId)){
						this.membershipNumber = content;
					}

					else if(currentParamName.equals("card_number") && this.appId.equals(this.cardNumberAppId)){
						this.membershipNumber = content;
					}

					else if(currentParamName.equals("card_number1")){
						this.cardNumber1 = content;
					}

					else if(currentParamName.equals("card_number2")){
						this.cardNumber2 = content;
					}

					else if(currentParamName.equals("card_number3")){
						this.cardNumber3 = content;
					}

					else if(currentParamName.equals("card_number4")){
						this.cardNumber4 = content;
					}
					else if(currentParamName.equals("APP_VERSION")){
						//パッケージから取得できなかった場合のみ使う
						if(this.appVersion == null || this.appVersion.length() == 0){
							this.appVersion = content;
						}

						//送信されたバージョン番号は常にセットする
						this.appVersionSent = content;
					}

					else if(currentParamName.equals("orix_future_pay_card_number")){
						if(content != null && !content.equals("") && !content.equals(" ")) {
							cardNumberFuture = content;
						}
						else{
							return;
						}
					}

				}
				
				else if(elementName.equals("created")){
					if(currentParamName.equals("USER_BIRTHDAY")){
						birthday = content;
					}
					else if(currentParamName.equals("TRANSFER_CODE")){
						createdDate = CommonMethod.parseDate(content, "yyyy-MM-dd");
					}
				}
			}//end of params

			else if(parentName.equals("orix_future_pay_card_number")){
				if(elementName.equals("card_number")) {
					if(content != null && !content.equals("") && !content.equals(" ")) {
						cardNumberFuture = content;
					}
					else {
						return;
					}
				}
			}

			else if(parentName.equals("list")){
				if(elementName.equals("stamp_label")){
					this.stampLabel = content;
				}
			}
		}
		catch(Exception e){
		}

	}

	@Override
	protected void onElementEnd(String elementName){
		
		if(elementName.equals("params")) currentParamName = ""; // <name> の後の <value> まで名前を残す
	}
	
	public boolean hasUnreadCoupon(int id){
		if(unreadCouponIds == null){
			return false;
		}
		
		if(unreadCouponIds.contains(id + "")){
			
			return true;
			
		}
		else{
			return false;
		}
	}

	public boolean hasUnreadNews(int id){
		if(unreadNewsIds == null){
			return false;
		}
		
		if(unreadNewsIds.contains(id + "")){
			
			return true;
			
		}
		else{
			return false;
		}
		
		
	}
	public void generateTransferCode(){
		this.transferCode = CommonMethod.randomAlphanumeric(6);
	}

	/** 会員IDの数値（teltalor API の mobile_number に7桁で送る値）。未登録なら 0 */
	public int getMobileNumber() {
		try {
			return Integer.parseInt(memberId);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public String getAccessToken() {
		return this.accessToken;
	}

	public String getAppVersion() {
		return this.appVersion;
	}

	/** FCM のデバイストークン (push_device_id_fcm) */
	public String getDeviceFcm() {
		return this.pushDeviceIdFcm;
	}

	public String getAppVersionSent() {
		return this.appVersionSent;
	}

	public ArrayList<MemberInfo> getMemberships() {
		return this.memberships;
	}

	public ArrayList getShopIds(){
		return this.shopIds;
	}

	public String getMembershipName(){
		return this.membershipName;
	}

	public String getCardNumberFuture() {
		return cardNumberFuture;
	}

	public String getShopKey(){
		return this.shopKey;
	}
	public String getTransferCode() {
		return transferCode;
	}
		public int getCouponStep() {
			return couponStep;
		}

	public Date getCreatedDate() {
		return createdDate;
	}
	public String getStampLabel() {
		return stampLabel;
	}

	public int getUnreadStampAddNum() {
		return unreadStampAddNum;
	}
	/** 表示済みのスタンプ数: 保有スタンプから未読の追加分 (UNREAD_STAMP_ADDNUM) を除いた数 */
	public int getShownStampCount() {
		return Math.max(0, RootActivityImpl.dataStoreI.getAuthorCount() - unreadStampAddNum);
	}
	public int getUnreadTimelineAddNum() {
		return unreadTimelineAddNum;
	}

	public HashSet getUnreadTimelineIds() {
		return (HashSet)unreadTimelineIds;
	}

	public String getAge() {
		return age;
	}

	public String getPropertyParam1() {
		return propertyParam1;
	}

	public String getPropertyParam2() {
		return propertyParam2;
	}

	public String getUserBirthday() {
		return userBirthday;
	}
}
