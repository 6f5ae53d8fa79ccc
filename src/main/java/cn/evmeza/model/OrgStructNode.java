/*
 * Builds a department tree recursively from nested JSON. Each node parses its own users into
 * Employee objects and its children into further OrgStructNode objects. Missing users or children
 * arrays leave the lists empty rather than null, because both lists are created at declaration.
 */
package cn.evmeza.model;

import cn.allrun.model.BaseModel;
import cn.evmeza.util.BuildModelDebugUtil;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 机构通讯录树的一个部门节点（t_dept 的一行），带本部门的人员和下级部门。
 */
public class OrgStructNode extends BaseModel {

	@SerializedName("dept_id")
	private int deptId;
	@SerializedName("dept_name")
	private String deptName;
	@SerializedName("parent_id")
	private int parentId;
	@SerializedName("users")
	private List<Employee> employees = new ArrayList<Employee>();
	@SerializedName("children")
	private List<OrgStructNode> children = new ArrayList<OrgStructNode>();

	/**
	 * "dept_id" 必须有；"users" 与 "children" 可缺省。人员的部门取本节点的部门。
	 */
	public OrgStructNode(JSONObject json) throws JSONException {
		try {
			deptId = json.getInt("dept_id");
			deptName = User.optString(json, "dept_name");
			parentId = json.optInt("parent_id");
			JSONArray users = json.optJSONArray("users");
			if (users != null) {
				for (int i = 0; i < users.length(); i++) {
					Employee emp = new Employee(users.getJSONObject(i));
					// Employees take the department id and name from this node, replacing whatever
					// the Employee constructor set.
					emp.setDeptId(deptId);
					emp.setDeptName(deptName);
					employees.add(emp);
				}
			}
			JSONArray subs = json.optJSONArray("children");
			if (subs != null) {
				for (int i = 0; i < subs.length(); i++) {
					// A bad child throws out of every enclosing constructor, so one malformed
					// department discards the whole tree, and each ancestor's catch logs the
					// failure again before rethrowing.
					OrgStructNode child = new OrgStructNode(subs.getJSONObject(i));
					// The child's parentId is forced to this node's deptId, replacing the
					// parent_id it read for itself.
					child.setParentId(deptId);
					children.add(child);
				}
			}
		} catch (JSONException e) {
			BuildModelDebugUtil.Debug(getClass(), json, e);
			throw e;
		}
	}

	public int getDeptId() {
		return deptId;
	}

	public String getDeptName() {
		return deptName;
	}

	public int getParentId() {
		return parentId;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public List<Employee> getEmployees() {
		return employees;
	}

	public List<OrgStructNode> getChildren() {
		return children;
	}
}
