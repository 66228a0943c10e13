/*
 * A city row of table hyr_city that can also be passed between screens as a Parcelable. Its id is
 * inherited from BaseModel and written into the parcel first, so a city read back from the parcel
 * keeps its table key along with pid, name, type and xnum.
 */
package com.bratavik.hyr.nmanager.common.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.bratavik.framework.swordfish.db.annotation.Table;
import com.bratavik.hyr.nmanager.base.BaseModel;

/*城市：pid 为所属省份的 id*/
@Table(name = "hyr_city")
public class City extends BaseModel implements Parcelable {

    private String pid;
    private String name;
    private String type;
    private int xnum;

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getXnum() {
        return xnum;
    }

    public void setXnum(int xnum) {
        this.xnum = xnum;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // This order is the parcel format: createFromParcel reads id, pid, name and type as
        // strings and then xnum as an int, in the same sequence. A new field must be added at the
        // same position in both methods, or every later value is read into the wrong field.
        parcel.writeString(getId());
        parcel.writeString(pid);
        parcel.writeString(name);
        parcel.writeString(type);
        parcel.writeInt(xnum);
    }

    public static final Creator<City> CREATOR = new Creator<City>() {
        @Override
        public City createFromParcel(Parcel source) {
            // Built with the no-argument constructor and setters, because BaseModel exposes the id
            // only through setId.
            City city = new City();
            city.setId(source.readString());
            city.setPid(source.readString());
            city.setName(source.readString());
            city.setType(source.readString());
            city.setXnum(source.readInt());
            return city;
        }

        @Override
        public City[] newArray(int size) {
            return new City[size];
        }
    };
}
