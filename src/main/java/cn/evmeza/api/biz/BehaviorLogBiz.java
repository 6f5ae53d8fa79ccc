/*
 * Sends one usage-log entry for the current user through the BehaviorLog library. behavi sets the
 * library's static context and root URL, then finds the given organisation among the user's
 * organisations to fill the school and class fields. It adds user, device and app-version details
 * and logs them with the module name. getVersion reads the context stored by behavi, so it needs
 * behavi to have run first.
 */
package cn.evmeza.api.biz;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import cn.evmeza.App;
import cn.evmeza.model.Organization;

import com.allrun.behaviorlog.BehaviorLog;

import java.util.List;

/**
 * 
 * 平台日志
 *
 */
public class BehaviorLogBiz {
	
	private int schoolid;
	private int classid;
	private String schoolname;
	private String classname;
	private Context m_context;
	private List<Organization> orgList;
	
    public void behavi(Context context,int orgid,String module){
    	BehaviorLog.Context = context;
    	m_context=context;
    	// A root URL set elsewhere is kept; only a null one is replaced with the default host.
    	if(BehaviorLog.RootUrl == null){
    		BehaviorLog.RootUrl =  "http://log.example";
    	}
 		orgList = App.getCurrentUser().getOrganizations();
		for (int i = 0; i < orgList.size(); i++) {
			 Organization organization = orgList.get(i);
			 // When no organisation matches orgid, the four fields keep their earlier values, or 0
			 // and null on a fresh instance.
			 if(organization.getId() != orgid){
				 continue;
			 }
			    schoolid = organization.getSchoolId();
				// The class id is the organisation's own id, while the school fields come from
				// that organisation's school data.
				classid = organization.getId();
				schoolname = organization.getSchoolName();
				classname = organization.getShortName();
				break;
	    }
		int userid = App.getCurrentUser().getId();
		String username = App.getCurrentUser().getUserName();
		String usertype = App.getCurrentUser().getUserType();
		String sysname = "型号:" + Build.MODEL + " " + "系统:" + Build.VERSION.RELEASE;
		String appver = getVersion();
		String remark = "";
		BehaviorLog.Log(userid,username,usertype,sysname,appver,schoolid,classid,schoolname,classname,module,remark);
    }
    
    public String getVersion() {
        try {
            PackageManager manager = m_context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(m_context.getPackageName(), 0);
            String version = info.versionName;
            return version;
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the version passed to the log is null.
            return null;
        }
    }
    
}
