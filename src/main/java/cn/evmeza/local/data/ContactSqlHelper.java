/*
 * Caches an organization's contacts. updateContactsCache clears the rows for one org and user,
 * then walks the department tree depth first through addNode. It writes one t_dept row per node
 * and one t_employee row per employee, all inside one transaction.
 */
package cn.evmeza.local.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.evmeza.model.Employee;
import cn.evmeza.model.OrgStructNode;

import java.util.List;

/**
 * 机构通讯录缓存：部门存 t_dept，人员存 t_employee，按机构和当前用户（my_id）区分。
 */
public class ContactSqlHelper extends BaseSqlHelper {

	private static ContactSqlHelper instance;

	private ContactSqlHelper(Context context) {
		super(context);
	}

	/**
	 * Singleton: the context from the first call builds the helper, and contexts passed later are
	 * ignored.
	 */
	public synchronized static ContactSqlHelper getInstance(Context context) {
		if (instance == null) {
			instance = new ContactSqlHelper(context);
		}
		return instance;
	}

	/**
	 * 用服务器的部门树替换该机构的通讯录缓存。contacts 为 null 时不动缓存。
	 */
	public synchronized void updateContactsCache(List<OrgStructNode> contacts, int uid, int orgId) {
		if (contacts == null) {
			return;
		}
		SQLiteDatabase database = openDb();
		// The deletes and all the inserts commit together, so a failure partway leaves the old
		// cache intact. An empty list clears the cache.
		database.beginTransaction();
		try {
			String where = SqlHelper.ORG_ID + "=? and " + SqlHelper.MY_ID + "=?";
			String[] args = new String[] { String.valueOf(orgId), String.valueOf(uid) };
			// Both tables use the same org and user filter, so rows of other orgs or users stay.
			database.delete(SqlHelper.T_DEPT, where, args);
			database.delete(SqlHelper.T_EMPLOYEE, where, args);
			for (OrgStructNode node : contacts) {
				addNode(database, node, uid, orgId);
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Recursive, with each parent written before its children. A null node is skipped together
	 * with its subtree.
	 */
	private void addNode(SQLiteDatabase database, OrgStructNode node, int uid, int orgId) {
		if (node == null) {
			return;
		}
		ContentValues dept = new ContentValues();
		dept.put(SqlHelper.DEPT_ID, node.getDeptId());
		dept.put(SqlHelper.DEPT_NAME, node.getDeptName());
		dept.put(SqlHelper.PARENT_ID, node.getParentId());
		dept.put(SqlHelper.ORG_ID, orgId);
		dept.put(SqlHelper.MY_ID, uid);
		database.insert(SqlHelper.T_DEPT, null, dept);

		if (node.getEmployees() != null) {
			for (Employee emp : node.getEmployees()) {
				ContentValues map = new ContentValues();
				map.put(SqlHelper.USER_ID, emp.getUid());
				map.put(SqlHelper.USER_NAME, emp.getName());
				map.put(SqlHelper.EMAIL, emp.getEmail());
				map.put(SqlHelper.MOBILE, emp.getMobile());
				map.put(SqlHelper.SEX, emp.getSex());
				map.put(SqlHelper.USER_TYPE, emp.getUserType());
				map.put(SqlHelper.FACE, emp.getUserface());
				map.put(SqlHelper.USER_NAME_PY, emp.getNamePy());
				// Each employee row copies its department's name and id, so an employee listed
				// under two departments gets two rows.
				map.put(SqlHelper.DEPT_NAME, node.getDeptName());
				map.put(SqlHelper.DEPT_ID, node.getDeptId());
				map.put(SqlHelper.ORG_ID, orgId);
				map.put(SqlHelper.MY_ID, uid);
				map.put(SqlHelper.EXTRA_ATTR, emp.getExtraAttr());
				map.put(SqlHelper.USER_SHOWPHONE, emp.getShowPhone());
				database.insert(SqlHelper.T_EMPLOYEE, null, map);
			}
		}
		if (node.getChildren() != null) {
			for (OrgStructNode child : node.getChildren()) {
				addNode(database, child, uid, orgId);
			}
		}
	}
}
