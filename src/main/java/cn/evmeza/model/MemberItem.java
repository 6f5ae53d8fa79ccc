/*
 * One row of a member list. A row is either a category header, built from a name with isCategory
 * set true, or an employee entry, built from an Employee. Each row also carries a selection flag
 * set through setSelected, and rows travel in a Parcel through QuickSetParcelableUtil.
 */
package cn.evmeza.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.allrun.android.utils.QuickSetParcelableUtil;

public class MemberItem implements Parcelable {
    private String categoryName;
    private boolean isCategory;
    private boolean isSelected = false;
    private Employee employee;

    public MemberItem() {
    }

    public MemberItem(Employee emp) {
        this.employee = emp;
    }

    /**
     * Only this constructor marks the row as a header. The other constructors leave isCategory
     * false.
     */
    public MemberItem(String categoryName) {
        this.categoryName = categoryName;
        isCategory = true;
    }

    public boolean isCategory() {
        return isCategory;
    }

    public void setCategory(boolean isCategory) {
        this.isCategory = isCategory;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public Employee getEmployee() {
        return employee;
    }

    public void setEmployee(Employee employee) {
        this.employee = employee;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        QuickSetParcelableUtil.write(dest, this);
    }

    public static final Parcelable.Creator<MemberItem> CREATOR = new Parcelable.Creator<MemberItem>() {

        @Override
        public MemberItem createFromParcel(Parcel source) {
            return QuickSetParcelableUtil.read(source, MemberItem.class);
        }

        @Override
        public MemberItem[] newArray(int size) {
            return new MemberItem[size];
        }
    };

    /**
     * Two headers are compared by category name, and two employee rows by Employee.equals. A
     * header compared with an employee row is never equal, and the selection flag is ignored. This
     * side's name or employee must be non-null, or the call throws NullPointerException.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof MemberItem) {
            MemberItem m = (MemberItem) o;
            if ((this.isCategory && m.isCategory)) {
                return this.getCategoryName().equals(m.getCategoryName());
            }
            if ((!this.isCategory && !m.isCategory)) {
                return this.getEmployee().equals(m.getEmployee());
            }
        }
        return false;
    }

}
