/*
 * Supplies the default handling of one alarm extension field: its stored value with a fallback
 * default, its display text, an equality check, and an SQL equality condition whose parameter is
 * bound later.
 */
package com.ai.toptea.sysm.fm.extend;

import com.ai.toptea.sysm.code.CodeManager;
import com.ai.toptea.sysm.fm.AlarmInfo;
import com.ai.toptea.sysm.fm.AlarmManagerImpl;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

public class DefaultAlarmExtendModel implements AlarmExtendModel {
	/**
	 * Used only for type-3 fields, to turn a stored code into its caption, so it must be set
	 * before getShowValue meets such a field.
	 */
	private CodeManager codeManager;
	
	@Override
	public String getAutoSetValue(AlarmExtendDefine define,AlarmInfo alarmInfo) {
		// Returns the alarm's stored value for this field id, or the field's default when nothing
		// is stored; a stored empty string counts as present.
		return alarmInfo.getExtendInfo(define.getId())!=null?alarmInfo.getExtendInfo(define.getId()):define.getDefaultValue();
	}

	@Override
	public String getShowValue(AlarmExtendDefine define,AlarmInfo alarmInfo) {
		// Type-3 fields hold a code: the shown text is its caption in the code class from
		// getClassInfo, or an empty string when no value is stored or the class is empty.
		if(define.getType()==3){
			String caption="";
			if(alarmInfo.getExtendInfo(define.getId())!=null&&!"".equals(define.getClassInfo())){
				caption=codeManager.getCodeCaption(define.getClassInfo(), alarmInfo.getExtendInfo(define.getId()));
			}
			return caption;
		}
		
		return alarmInfo.getExtendInfo(define.getId());
	}

	@Override
	public boolean checkValue(AlarmExtendDefine define, AlarmInfo alarmInfo,String value) {
		// A null value argument throws NullPointerException, while a null stored value just gives
		// false.
		return value.equals(alarmInfo.getExtendInfo(define.getId()));
	}
	
	
	@Override
	public String buildConditionSQL(final AlarmExtendDefine define, final String value,
			List<AlarmManagerImpl.InsertStatementAction> actions) {
		// Queues a binder so the caller can set the value later at whatever index this placeholder
		// gets in the assembled statement.
		actions.add(new AlarmManagerImpl.InsertStatementAction(){

			@Override
			public void insert(PreparedStatement pstmt,int at)
					throws SQLException {
				pstmt.setString(at, value);
			}
			
		});
		// String.valueOf turns a null field name into "null" instead of throwing; for example,
		// field STATUS gives "STATUS = ? ".
		return new StringBuilder(String.valueOf(define.getFieldName())).append(" = ? ").toString();
	}

	public CodeManager getCodeManager() {
		return codeManager;
	}

	public void setCodeManager(CodeManager codeManager) {
		this.codeManager = codeManager;
	}

}
