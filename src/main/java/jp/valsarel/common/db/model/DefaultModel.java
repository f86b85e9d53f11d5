/*
 * Base model holding the audit columns that subclasses share: an enable flag stored as a "t"/"f"
 * string, the registering and updating user ids, a last-update time, and a validity period.
 * Timestamps left null are filled on first read and then kept. Last update and validity start
 * default to the moment the object was built. Validity end defaults to 100 years after that
 * moment. preset reads the current access source and, when its subject is a User, stamps that user
 * as updater and, if no registrant is set yet, as registrant.
 */
package jp.valsarel.common.db.model;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Calendar;

import jp.valsarel.common.db.spec.AbstractOnDemandLoad;
import jp.valsarel.common.db.spec.Access;
import jp.valsarel.common.db.spec.Column;
import jp.valsarel.common.util.CalendarUtility;
import jp.valsarel.common.util.NumberUtility;
import jp.valsarel.common.util.TextUtility;

/**
 * データベースモデルの基底クラス。
 * @param T モデルクラス
 */
public abstract class DefaultModel<T> extends AbstractOnDemandLoad<T> implements Serializable{
	protected static NumberUtility	numUtil		= new NumberUtility();
	protected static CalendarUtility calUtil    = new CalendarUtility();
	protected static TextUtility txtUtil        = new TextUtility();
	/**
	 * Captured once at construction, so the defaults in getLastUpdate and getVerifyStartdate are
	 * the build time, not the time of the first read.
	 */
	private Calendar now                        = Calendar.getInstance();
	private Calendar max_cal;
	private Timestamp	verifyStartdate;
	private Timestamp	verifyEnddate;
	private String	registUid               	= null;		
	private String	updateUid               	= null;
	private Timestamp lastUpdate          		= null;
	private boolean enable						= true;
    /**
     * max_cal is the construction time plus 100 calendar years; getVerifyEnddate uses it as the
     * default end of the validity period.
     */
    public DefaultModel(){
        max_cal = Calendar.getInstance();
        max_cal.add(Calendar.YEAR,100);
    }
	public boolean isEnable() {
		return enable;
	}
	@Column(name="enable")
	public String getEnableString(){
		return enable?"t":"f";
	}
	public void setEnable(boolean enable) {
		this.enable = enable;
	}
	public void setEnableString(String enable) {
		// Only null or exactly "t" give true; "f", "T", "true" and any other text give false.
		this.enable = enable==null||"t".equals(enable);
	}
	@Column(name = "last_update")
	public Timestamp getLastUpdate(){
		// The default is stored in the field, so every later read returns the same value until a
		// setter replaces it.
		if(lastUpdate==null){
			lastUpdate = new Timestamp(now.getTimeInMillis());
		}
		return lastUpdate;
	}
	public String getLastUpdateDay(){
		return calUtil.formatCalendar(getLastUpdate(), "yyyy/MM/dd");
	}
	public void setLastUpdate(Timestamp lastUpdate) {
		this.lastUpdate = lastUpdate;
	}
	public void setLastUpdate(Calendar lastUpdate){
		this.lastUpdate = new Timestamp(lastUpdate.getTimeInMillis());
	}
	@Column(name = "regist_uid")
	public String getRegistUid() {
		return txtUtil.nvl(registUid);
	}
	public void setRegistUid(String registUid) {
		this.registUid = registUid;
	}
	@Column(name = "update_uid")
	public String getUpdateUid() {
		return txtUtil.nvl(updateUid);
	}
	public void setUpdateUid(String updateUid) {
		this.updateUid = updateUid;
	}
	@Column(name = "verify_enddate")
	public Timestamp getVerifyEnddate() {
	    // With no end set, the period runs to max_cal, so a fresh record counts as valid for a
	    // century unless a caller sets an end.
	    if(verifyEnddate==null){
	        verifyEnddate = new Timestamp(max_cal.getTimeInMillis());
	    }
		return verifyEnddate;
	}
	public void setVerifyEnddate(Timestamp verifyEnddate) {
		this.verifyEnddate = verifyEnddate;
	}
	public String getVerifyEndDay(){
		return calUtil.formatCalendar(getVerifyEnddate(), "yyyy/MM/dd");
	}
	public String getVerifyEndTime(){
		return calUtil.formatCalendar(getVerifyEnddate(),"HH:mm");
	}
	@Column(name = "verify_startdate")
	public Timestamp getVerifyStartdate() {
	    if(verifyStartdate==null){
	        verifyStartdate = new Timestamp(now.getTimeInMillis());
	    }
		return verifyStartdate;
	}
	public void setVerifyStartdate(Timestamp verifyStartdate) {
		this.verifyStartdate = verifyStartdate;
	}
	public String getVerifyStartDay(){
		return calUtil.formatCalendar(getVerifyStartdate(), "yyyy/MM/dd");
	}
	public  String getVerifyStartTime(){
		return calUtil.formatCalendar(getVerifyStartdate(),"HH:mm");
	}	
	@Override
	public void preset() {
		// With no access source, preset returns and leaves both uids as they were.
		Access access = getAccessSource();
		if(access==null){return;}
		Object obj = access.getSelf();
		// Subjects that are not User instances are ignored, so no uid is stamped for them.
		if(!(obj instanceof User)){
			return ;
		}
		User u = (User)obj;
		// The updater is overwritten on every call, while the registrant is written only when
		// getRegistUid reports it empty, so the first user to save is kept.
		this.setUpdateUid(u.getUserId());
		if(txtUtil.isEmpty(this.getRegistUid())){
			this.setRegistUid(u.getUserId());
		}
	}
}
