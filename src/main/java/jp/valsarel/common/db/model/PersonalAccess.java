/*
 * Access implementation bound to one User, held as self, with admin, personal-admin and mask
 * flags. canAccess and getAccessMode decide access against the user of another Access, the source.
 * Access is granted outright when the source user equals self, when the source is a personal
 * admin, or when mask is off. Otherwise access is granted when the source's original User lists
 * self's id among its access users, or when one of its access contexts matches a context code
 * linked to self. getAccessMode adds a fallback to the mode stored in self's "self" Ext entry.
 */
package jp.valsarel.common.db.model;

import java.util.Set;

import jp.valsarel.common.db.spec.Access;

/**
 * ユーザ単位のアクセス権限クラス
 * @see jp.valsarel.common.db.spec.Access
 */
public class PersonalAccess implements Access{
	/**
	 * True by default, so the per-user and per-context checks apply unless a caller turns masking
	 * off.
	 */
	private boolean mask = true;
	private boolean admin = false;
	private boolean personalAdmin = false;
	private User self = null;
	/* (非 Javadoc)
	 * @see jp.valsarel.common.db.spec.Access#isAdmin()
	 */
	@Override
	public boolean isAdmin() {
		return admin;
	}
	/* (非 Javadoc)
	 * @see jp.valsarel.common.db.spec.Access#setAdmin(boolean)
	 */
	@Override
	public void setAdmin(boolean admin) {
		this.admin = admin;
	}
	/* (非 Javadoc)
	 * @see jp.valsarel.common.db.spec.Access#isMask()
	 */
	@Override
	public boolean isMask() {
		return mask;
	}
	/* (非 Javadoc)
	 * @see jp.valsarel.common.db.spec.Access#setMask(boolean)
	 */
	@Override
	public void setMask(boolean mask) {
		this.mask = mask;
	}
	/* (非 Javadoc)
	 * @see jp.valsarel.common.db.spec.Access#isPersonalAdmin()
	 */
	@Override
	public boolean isPersonalAdmin() {
		return personalAdmin;
	}
	/* (非 Javadoc)
	 * @see jp.valsarel.common.db.spec.Access#setPersonalAdmin(boolean)
	 */
	@Override
	public void setPersonalAdmin(boolean personalAdmin) {
		this.personalAdmin = personalAdmin;
	}
	/* (非 Javadoc)
	 * @see jp.valsarel.common.db.spec.Access#getSelf()
	 */
	@Override
	public Object getSelf() {
		return self;
	}
	/* (非 Javadoc)
	 * @see jp.valsarel.common.db.spec.Access#setSelf(java.lang.Object)
	 */
	@Override
	public void setSelf(Object self) {
		// The cast means a non-User argument throws ClassCastException; null is accepted.
		this.self = (User)self;
	}
	/**
	 * アクセス元のユーザに対して、このユーザがアクセスできるかを判定する。
	 * @param sourceAccess アクセス元
	 * @return アクセスできる場合はtrue
	 */
	public boolean canAccess(Access sourceAccess){
		// A null source is checked before self, so it returns false without throwing even when
		// self is unset.
		if(sourceAccess==null){return false;}

		Object target = sourceAccess.getSelf();
		if(this.self==null){
			throw new NullPointerException("self user is null.");
		}
		// A source whose subject is null or not a User is denied.
		if(!(target instanceof User)){
			return false;
		}
		if(this.self!=null && !this.self.equals(target) && 
				sourceAccess.isPersonalAdmin()==false && this.mask){
			User user = (User)target;
			// The lists are read from the source user's original record, not from the source
			// object itself.
			Set<AccessUser> targetAccessUsers = ((User)user.getOriginal()).getAccessUser();
			Set<AccessContext> targetAccessContexts = ((User)user.getOriginal()).getAccessContext();
			for(AccessUser accessUser : targetAccessUsers){
				// Self's id is compared with each verify user id, and the first match grants
				// access.
				if(!this.self.getUserId().equals(accessUser.getVerifyUserId())){
					continue;
				}
				return true;
			}
			for(AccessContext accessContext : targetAccessContexts){
				Set<ContextLink>contextLinks = this.self.getContextLink();
				for(ContextLink contextLink:contextLinks){
					if(contextLink.getContextCode()!= accessContext.getVerifyContextCode())
						continue;

					return true;
				}
			}
			// No access user and no context matched, so access is denied.
			return false;
		}else{
			return true;
		}
	}
	/* (非 Javadoc)
	 * @see jp.valsarel.common.db.spec.Access#getAccessMode(jp.valsarel.common.db.spec.Access)
	 */
	@Override
	public Mode getAccessMode(Access sourceAccess) {
		// Follows the same steps as canAccess, but a null or non-User source gives HIDDEN and
		// every grant gives OPEN.
		if(sourceAccess==null){return Mode.HIDDEN;}
		
		Object target = sourceAccess.getSelf();
		if(this.self==null){
			throw new NullPointerException("self user is null.");
		}
		if(!(target instanceof User)){
			return Mode.HIDDEN;
		}
		if(this.self!=null && !this.self.equals(target) && 
				sourceAccess.isPersonalAdmin()==false && this.mask){
			User user = (User)target;
			Set<AccessUser> targetAccessUsers = ((User)user.getOriginal()).getAccessUser();
			Set<AccessContext> targetAccessContexts = ((User)user.getOriginal()).getAccessContext();
			for(AccessUser accessUser : targetAccessUsers){
				if(!this.self.getUserId().equals(accessUser.getVerifyUserId())){
					continue;
				}
				return Mode.OPEN;
			}
			for(AccessContext accessContext : targetAccessContexts){
				Set<ContextLink>contextLinks = this.self.getContextLink();
				for(ContextLink contextLink:contextLinks){
					if(contextLink.getContextCode()!= accessContext.getVerifyContextCode())
						continue;

					return Mode.OPEN;
				}
			}
			// When nothing matched, the mode comes from the field-modify value of self's "self"
			// Ext entry; with no such entry the result is HIDDEN.
			Ext selfExt = this.self.getExt().get("self");
			if(selfExt!=null){
				return Mode.getMode(selfExt.getFieldModify());
			}else{
				return Mode.HIDDEN;
			}
		}else{
			return Mode.OPEN;
		}
	}

}
