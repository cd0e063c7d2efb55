/*
 * Tests ActivityResult under Robolectric. Writing it to a Parcel and reading it back keeps the
 * result code and the Intent, and null data stays null. toString names known result codes but
 * prints others as numbers. roundTrip is the shared helper for the Parcel trip.
 */
package activityresult

import android.app.Activity
import android.content.Intent
import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActivityResultTest {
    private fun roundTrip(result: ActivityResult): ActivityResult {
        val parcel = Parcel.obtain()
        try {
            parcel.writeParcelable(result, 0)
            // Rewinds to the start so the read sees what was just written.
            parcel.setDataPosition(0)
            @Suppress("DEPRECATION")
            return parcel.readParcelable(ActivityResult::class.java.classLoader)!!
        } finally {
            // Recycled even when the read throws.
            parcel.recycle()
        }
    }

    @Test
    fun parcelRoundTripKeepsCodeAndIntent() {
        val back = roundTrip(ActivityResult(Activity.RESULT_OK, Intent("pick").putExtra("id", 7)))
        assertEquals(Activity.RESULT_OK, back.resultCode)
        assertEquals("pick", back.data!!.action)
        assertEquals(7, back.data!!.getIntExtra("id", 0))

        val empty = roundTrip(ActivityResult(3, null))
        assertEquals(3, empty.resultCode)
        assertNull(empty.data)
    }

    @Test
    fun toStringNamesKnownCodesOnly() {
        assertEquals("ActivityResult{resultCode=RESULT_CANCELED, data=null}", ActivityResult(Activity.RESULT_CANCELED, null).toString())
        // 5 is not a named result code, so it prints as a plain number.
        assertEquals("ActivityResult{resultCode=5, data=null}", ActivityResult(5, null).toString())
    }
}
