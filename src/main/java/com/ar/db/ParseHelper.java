/*
 * Builds a Parse ACL that gives the current user read and write access to an object. When a paired
 * partner with a non-empty id exists, the partner gets the same access. The second overload adds
 * the partner only when allowPartner is true.
 */
package com.ar.db;

import com.parse.ParseACL;
import com.parse.ParseObject;

public class ParseHelper {
	static void setPermission(ParseObject parseObj) {
		TMUser me = TMUser.getCurrent();
		TMUser partner = me.getPairedUser();
		String meId = me.getId();
		ParseACL groupACL= new ParseACL();
		// A new ParseACL starts with no access, so users other than these get none.
		groupACL.setReadAccess(meId, true);
		groupACL.setWriteAccess(meId, true);
	
		
		if (partner != null) {
			String partnerId = partner.getId();
			if (partnerId != null && partnerId.length() > 0) {
				groupACL.setReadAccess(partnerId, true);
				groupACL.setWriteAccess(partnerId, true);				
			}
		}

		parseObj.setACL(groupACL);	
	}	
	
	static void setPermission(ParseObject parseObj, boolean allowPartner) {
		TMUser me = TMUser.getCurrent();		
		String meId = me.getId();
		ParseACL groupACL= new ParseACL();
		groupACL.setReadAccess(meId, true);
		groupACL.setWriteAccess(meId, true);
	
		
		if (allowPartner) {
			TMUser partner = me.getPairedUser();
			if (partner != null) {
				String partnerId = partner.getId();
				if (partnerId != null && partnerId.length() > 0) {
					groupACL.setReadAccess(partnerId, true);
					groupACL.setWriteAccess(partnerId, true);				
				}
			}
		}	

		parseObj.setACL(groupACL);	
	}
}
