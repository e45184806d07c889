/*
 * Checks two pieces below the screens: that a date stored through one DatesDataSource comes back
 * whole from another opened on the same context, and that Utils.validateLettersOnlyAndEmpty
 * returns the formatted required or letters-only message, or null for a valid name.
 */
package com.meltador.rateyourdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import com.meltador.rateyourdate.Base.Date;
import com.meltador.rateyourdate.DAO.DatesDataSource;
import com.meltador.rateyourdate.Util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatesAndFieldsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void storedDateComesBackFromANewDataSource() {
		DatesDataSource first = new DatesDataSource(context);
		first.open();
		first.createDate("55%", "Dana", "/sdcard/dana.jpg");

		// A second, separate source, so the date must have reached the database and not only
		// stayed in the first object.
		DatesDataSource second = new DatesDataSource(context);
		second.open();
		List<Date> dates = second.getAllDates();
		assertEquals(1, dates.size());
		assertEquals("Dana", dates.get(0).getFirstName());
		assertEquals("55%", dates.get(0).getComment());
		assertEquals("/sdcard/dana.jpg", dates.get(0).getPicture());
	}

	@Test
	public void nameChecksGiveUtilsMessages() {
		String empty = Utils.validateLettersOnlyAndEmpty(context, "", "First name");
		assertEquals(String.format(context.getString(R.string.error_single_required), "First name"), empty);
		assertTrue(empty.contains("First name"));
		assertEquals(String.format(context.getString(R.string.error_letters_only), "First name"),
				Utils.validateLettersOnlyAndEmpty(context, "Dana2", "First name"));
		// null means the name passes and no message is shown.
		assertNull(Utils.validateLettersOnlyAndEmpty(context, "Dana", "First name"));
	}
}
