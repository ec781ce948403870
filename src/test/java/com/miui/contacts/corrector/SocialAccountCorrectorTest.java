/*
 * One test runs SocialAccountCorrector's queries against the stub contacts provider. The raw
 * contacts are chosen so that each inline note covers one rule: being backed by another account,
 * joining, a lone contact, a number found elsewhere, an account type outside the list, and a
 * number that can't be normalized. It then checks which account types are found, which rows are
 * reported per type, and that the queries joined Bob's raw contacts.
 */
package com.miui.contacts.corrector;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import contactsprovider.ContactsProvider;

@RunWith(RobolectricTestRunner.class)
public class SocialAccountCorrectorTest {
    @Test
    public void rules() {
        ContactsProvider provider = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        provider.addRawContact(1, "com.google", "Alice", "5550100");
        provider.addRawContact(1, "com.whatsapp", "Alice", "555-0100");         // backed: fine
        // Alice's two raw contacts take ids 1 and 2, so Bob's com.google raw contact gets id 3.
        long bob = provider.addRawContact(2, "com.google", "Bob", "5550101");
        provider.addRawContact(3, "com.whatsapp", "Bob", "5550101");            // joined to Bob
        provider.addRawContact(4, "com.truecaller.account", "Dave", "5550103"); // lone: skipped
        provider.addRawContact(5, "com.whatsapp", "Carol", "5550102");          // reported
        provider.addRawContact(6, "com.truecaller.account", "Erin", "5550104"); // number elsewhere: reported
        provider.addRawContact(7, "com.google", "Erin Smith", "5550104");
        provider.addRawContact(8, "org.telegram.messenger", "Fay", "5550105");  // not in the blacklist
        provider.addRawContact(9, "com.whatsapp", "Gus", "");                   // no normalized number: reported
        // An empty number leaves the normalized number null in the stub.
        provider.addRawContact(10, "com.truecaller.account", "Hal", "");        // lone, no normalized number: skipped
        Context context = RuntimeEnvironment.getApplication();

        assertEquals(new HashSet<>(List.of("com.whatsapp", "com.truecaller.account")),
                new HashSet<>(SocialAccountCorrector.querySocialAccountTypes(context)));
        assertEquals(Set.of("Carol", "Gus"), names(SocialAccountCorrector.queryWrongSocialData(context, "com.whatsapp")));
        assertEquals(Set.of("Erin"), names(SocialAccountCorrector.queryWrongSocialData(context, "com.truecaller.account")));
        try (Cursor c = context.getContentResolver().query(Data.CONTENT_URI, new String[]{Data.CONTACT_ID},
                Data.RAW_CONTACT_ID + "=?", new String[]{String.valueOf(bob)}, null)) {
            c.moveToFirst();
            // Bob's com.google raw contact (id 3) now has contact id 3, the contact of the
            // com.whatsapp Bob, which shows the join moved it into that contact.
            assertEquals(3, c.getLong(0));
        }
    }

    /**
     * Collects the names into a set, so the order of the items doesn't matter.
     */
    private static Set<String> names(List<SocialAccountCorrector.DataItem> items) {
        Set<String> names = new HashSet<>();
        for (SocialAccountCorrector.DataItem item : items) {
            names.add(item.name);
        }
        return names;
    }
}
