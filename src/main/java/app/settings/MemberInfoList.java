package app.settings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import app.xml.XmlHandler;
import jp.gartador.rakuen.common.method.CommonMethod;

public class MemberInfoList extends XmlHandler{
	private String dataName = "ZuttoriderMemberInfoDataList";
	
	public ArrayList members = new ArrayList();

		@Override
		protected void onElementStart(String elementName){

		}
		
		
		/*ユーザ情報を入れる*/
	@Override
	protected void onElementValue(String parentName, String elementName, String content){
		try{
			MemberInfo memberInfo = ((MemberInfo)members.get(members.size()-1));

			//親要素がルート要素の時
			if(parentName.equals("root")){
				if(elementName.equals("result")){
					memberInfo.result = Integer.parseInt(content);
				}
				else if(elementName.equals("member_cd")){
					memberInfo.memberCd = content;
				}
				else if(elementName.equals("member")){
					memberInfo.member = content;
				}
				else if(elementName.equals("plan")){
					memberInfo.plan = content;
				}
				else if(elementName.equals("name")){
					memberInfo.name = content;
				}
				else if(elementName.equals("expiration")){
					Date date = CommonMethod.parseDate(content, "yyyy-MM-dd");
					SimpleDateFormat simpyear= new SimpleDateFormat("yyyy/MM/dd/");
					String[] temp =simpyear.format(date).split("/");
					memberInfo.expirationYear = temp[0];
					memberInfo.expirationMonth = temp[1];
					memberInfo.expirationDay = temp[2];
				}
				else if(elementName.equals("type")){
					memberInfo.type = content;
				}
				else if(elementName.equals("number")){
					memberInfo.number = content;
				}
				else if(elementName.equals("renewal_url")){
					memberInfo.renewalUrl = content;
				}
				else if(elementName.equals("edit_url")){
					memberInfo.editUrl = content;
				}
				else if(elementName.equals("benefit_url")){
					memberInfo.benefitUrl = content;
				}
			}
		}
			
		catch(Exception e){
		}
	}
	
	@Override
	protected void onElementEnd(String elementName){
		//ルート終了時に次のMemberInfoを追加する
		if(elementName.equals("root")){
			members.add(new MemberInfo());
		}
	}

	
	public void addMember (){
		members.add(new MemberInfo());
	}

	public class MemberInfo{
		private String dataName = "ZuttoriderMemberInfoDataList";

		private int result = 0;
		private String member ="";
		private String plan =""; //プラン名
		private String name =""; //名前
		private String number =""; //会員証番号

		private String expirationYear ="";
		private String expirationMonth =""; //有効期限月
		private String expirationDay =""; //有効期限日
		private Date expirationDate;
		private String type =""; //種別
		private String renewalUrl =""; //継続URL
		private String editUrl =""; //変更URL
		private String benefitUrl =""; //特典URL
		private String memberCd ="";

		public String getPlan() {
			return this.plan;
		}

		public String getRenewalUrl() {
			return this.renewalUrl;
		}
		public String getType() {
		return this.type;
	}

		public String getMemberCd() {
			return this.memberCd;
		}

		public Date getExpirationDate(){
			return this.expirationDate;
		}

		public String getExpirationDay() {
			return this.expirationDay;
		}

		public String getExpirationMonth() {
			return this.expirationMonth;
		}

		public String getExpirationYear() {
			return this.expirationYear;
		}

		public String getMember() {
			return this.member;
		}

		public String getName() {
			return this.name;
		}

		public String getNumber() {
			return this.number;
		}
	}

	public void sortByExpiration(){
		if(members.size() > 1){
			ExpirationComparator expirationComparator = new ExpirationComparator(members);
			Collections.sort(members, expirationComparator);
		}
	}

	class ExpirationComparator implements Comparator{
		ArrayList list;
		public ExpirationComparator(ArrayList list) {
			this.list = list;
		}
		public int compareByExpiration(MemberInfo mi1 , MemberInfo mi2){
			if(mi1.expirationDate == null || mi2.expirationDate == null){
				if(mi1.expirationDate == mi2.expirationDate){
					return 0;
				}
				return mi1.expirationDate == null ? 1 : -1;
			}
			if(mi1.expirationDate.getTime() == mi2.expirationDate.getTime()){
				return 0;
			}
			else if(mi1.expirationDate.getTime() - mi2.expirationDate.getTime() > 0){
				return 1;
			}
			else{
				return -1;
			}
		}

		@Override
		public int compare(Object arg0, Object arg1) {
			return compareByExpiration((MemberInfo)arg0, (MemberInfo)arg1);
		}
	}

	public void clearMembers(){
			if(members != null && members.size() != 0){
				members.clear();
			}
				members= new ArrayList();
	}

	public void computeExpirationDates(){
			for(MemberInfo item : (ArrayList<MemberInfo>)members){
				if(item.expirationYear != null && !item.expirationYear.equals("") &&
					item.expirationMonth != null && !item.expirationMonth.equals("") &&
					item.expirationDay != null && !item.expirationDay.equals(""))
				{
						String maxDateStr = item.expirationYear + "/" + item.expirationMonth + "/" + item.expirationDay;
					
					if(maxDateStr != null && !maxDateStr.equals("")){
						item.expirationDate = CommonMethod.parseDate(maxDateStr, "yyyy/MM/dd");
					}
				}
			}
	}
}
