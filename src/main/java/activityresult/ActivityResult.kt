/*
 * Holds an activity result code and an optional Intent, and carries them through a Parcel.
 * writeToParcel writes the code, then a 0/1 presence flag, then the Intent only when present. The
 * Parcel constructor reads in that same order, so the two must change together. CREATOR rebuilds
 * instances from that layout.
 */
package activityresult

import android.app.Activity
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable

class ActivityResult(
    val resultCode: Int,
    val data: Intent?,
) : Parcelable {

    constructor(source: Parcel) : this(
        resultCode = source.readInt(),
        data = if (source.readInt() == 0) null else Intent.CREATOR.createFromParcel(source),
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String =
        "ActivityResult{resultCode=${describeResultCode(resultCode)}, data=$data}"

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(resultCode)
        // The flag must come before the Intent so the reader knows whether to read one.
        dest.writeInt(if (data == null) 0 else 1)
        data?.writeToParcel(dest, flags)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ActivityResult> {
            override fun createFromParcel(source: Parcel): ActivityResult =
                ActivityResult(source)

            override fun newArray(size: Int): Array<ActivityResult?> =
                arrayOfNulls(size)
        }

        /**
         * RESULT_OK and RESULT_CANCELED get names; any other code, such as 5, prints as "5".
         */
        fun describeResultCode(resultCode: Int): String =
            when (resultCode) {
                Activity.RESULT_OK -> "RESULT_OK"
                Activity.RESULT_CANCELED -> "RESULT_CANCELED"
                else -> resultCode.toString()
            }
    }
}
