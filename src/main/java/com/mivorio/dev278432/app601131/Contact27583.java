/*
 * Builds a contact screen from string resources: up to four phone rows, then email, website,
 * address and description. Each part is shown only when its string is not empty, and tapping a row
 * dials, sends an email, opens the URL or shows a map through IntentLauncher. Separators between
 * groups appear only when there is content on both sides. The add-contact menu item builds a
 * Contacts insert intent from the same resources. In it, nextPhoneKey and nextPhoneTypeKey hand
 * out phone slots in order, and getPhoneTypeForLabel turns each label into a phone type. Once the
 * toolbar color is known, onToolbarSwatchReady tints every row icon with it.
 */
package com.mivorio.dev278432.app601131;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Intents.Insert;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Overrides the base activity's hooks for analytics, parent navigation, the toolbar and the
 * layout, and fills every row in onCreate.
 */
public class Contact27583 extends MivorioActivity {
    /**
     * Static, so one checker is shared by every instance of this activity; only isParentReachable
     * uses it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Starts at -1 as a "not yet fetched" marker; onCreate replaces only that value with
     * AppUtils.getThemeColor and keeps any other value already set.
     */
    int themeColor = -1;
    private int lastValue = -1;
    /**
     * Set in onCreateOptionsMenu from the inflated menu; null until the menu has been created.
     */
    private MenuItem addContactItem;


    /**
     * Hands out insert-intent phone keys in slot order: "" gives PHONE, PHONE gives
     * SECONDARY_PHONE, and any other key gives TERTIARY_PHONE. The caller passes back the key it
     * used last, so keys advance only for numbers that were actually added. For example, if only
     * phone2 and phone4 are set, phone2 gets PHONE and phone4 gets SECONDARY_PHONE.
     */
    private static String nextPhoneKey(String previousKey) {
        if (previousKey.equals("")) {
            return Insert.PHONE;
        } else if (previousKey.equals(Insert.PHONE)) {
            return Insert.SECONDARY_PHONE;
        } else {
            return previousKey.equals(Insert.SECONDARY_PHONE) ? Insert.TERTIARY_PHONE : Insert.TERTIARY_PHONE;
        }
    }

    /**
     * Mirrors nextPhoneKey for the matching type keys, so each number's type lands in the slot of
     * the same rank; both chains must be changed together to stay in step.
     */
    private static String nextPhoneTypeKey(String previousKey) {
        if (previousKey.equals("")) {
            return Insert.PHONE_TYPE;
        } else if (previousKey.equals(Insert.PHONE_TYPE)) {
            return Insert.SECONDARY_PHONE_TYPE;
        } else {
            return previousKey.equals(Insert.SECONDARY_PHONE_TYPE) ? Insert.TERTIARY_PHONE_TYPE : Insert.TERTIARY_PHONE_TYPE;
        }
    }

    /**
     * Maps a label to a phone type: work, home, mobile, work fax, an empty label work, and any
     * other text custom (0). A result of 0 makes the caller pass the label text itself as the type. The
     * empty check comes last, so if a label resource is itself empty, "" matches that label first.
     */
    private int getPhoneTypeForLabel(String label) {
        if (label.equals(this.getString(R.string.contact_us_phone_label_work))) {
            return ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
        } else if (label.equals(this.getString(R.string.contact_us_phone_label_home))) {
            return ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
        } else if (label.equals(this.getString(R.string.contact_us_phone_label_mobile))) {
            return ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
        } else if (label.equals(this.getString(R.string.contact_us_phone_label_fax))) {
            return ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
        } else {
            return label.equals("") ? ContactsContract.CommonDataKinds.Phone.TYPE_WORK : ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same string is the toolbar title and the name and company put into the add-contact
        // intent.
        return this.getString(R.string.Contact27583_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Contact";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes array resource, not from code.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the fixed argument "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The lookups below run after super.onCreate, and each one is null-checked, so a layout
        // without a given id just skips that part.
        super.onCreate(savedInstanceState);
        if (this.themeColor == -1) {
            this.themeColor = AppUtils.getThemeColor(this);
        }

        this.setToolbarTitle(R.string.Contact27583_activity_title);
        // Final because the address click handler reads it later as the map label; an empty title
        // leaves the title view untouched.
        final String title = this.getString(R.string.Contact27583_title);
        if (!title.equals("")) {
            TextView titleView = (TextView)this.findViewById(R.id.title);
            if (titleView != null) {
                titleView.setText(title);
                titleView.setVisibility(View.VISIBLE);
            }
        }

        // Each field is read once, and an empty string means absent. The has* flags decide which
        // rows, icons and separators are shown, and the values are final so the click listeners
        // can capture them.
        final String phone1 = this.getString(R.string.Contact27583_phone1);
        final boolean hasPhone1 = !phone1.equals("");
        final String phone2 = this.getString(R.string.Contact27583_phone2);
        final boolean hasPhone2 = !phone2.equals("");
        final String phone3 = this.getString(R.string.Contact27583_phone3);
        final boolean hasPhone3 = !phone3.equals("");
        final String phone4 = this.getString(R.string.Contact27583_phone4);
        final boolean hasPhone4 = !phone4.equals("");
        final String email = this.getString(R.string.Contact27583_email);
        final boolean hasEmail = !email.equals("");
        final String website = this.getString(R.string.Contact27583_website_url);
        final boolean hasWebsite = !website.equals("");
        final String address = this.getString(R.string.Contact27583_address_text);
        final boolean hasAddress = !address.equals("");
        final String description = this.getString(R.string.Contact27583_description);
        final boolean hasDescription = !description.equals("");
        if (hasPhone1) {
            RelativeLayout phone1Layout = (RelativeLayout)this.findViewById(R.id.phone1Layout);
            TextView phone1View = (TextView)this.findViewById(R.id.phone1);
            TextView phone1LabelView = (TextView)this.findViewById(R.id.phone1Label);
            this.findViewById(R.id.phone1Icon);
            // The row, including its click handler, is set up only when the layout has the row
            // container; missing number or label views are skipped one by one.
            if (phone1Layout != null) {
                phone1Layout.setVisibility(View.VISIBLE);
                if (phone1View != null) {
                    phone1View.setText(phone1);
                }

                // The label is shown exactly as written. It is mapped to a phone type only when
                // the add-contact intent is built.
                String phone1Label = this.getString(R.string.Contact27583_phone1_label);
                if (phone1LabelView != null) {
                    phone1LabelView.setText(phone1Label);
                }

                // Tapping the row dials the same number string that the row displays.
                phone1Layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        IntentLauncher.callPhone(Contact27583.this, phone1);
                    }
                });
            }
        }

        if (hasPhone2) {
            RelativeLayout phone2Layout = (RelativeLayout)this.findViewById(R.id.phone2Layout);
            TextView phone2View = (TextView)this.findViewById(R.id.phone2);
            TextView phone2LabelView = (TextView)this.findViewById(R.id.phone2Label);
            ImageView phone2Icon = (ImageView)this.findViewById(R.id.phone2Icon);
            if (phone2Layout != null) {
                phone2Layout.setVisibility(View.VISIBLE);
                if (phone2View != null) {
                    phone2View.setText(phone2);
                }

                String phone2Label = this.getString(R.string.Contact27583_phone2_label);
                if (phone2LabelView != null) {
                    phone2LabelView.setText(phone2Label);
                }

                // The icon is only shown on the first visible phone row.
                if (phone2Icon != null && !hasPhone1) {
                    phone2Icon.setVisibility(View.VISIBLE);
                }

                phone2Layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        IntentLauncher.callPhone(Contact27583.this, phone2);
                    }
                });
            }
        }

        if (hasPhone3) {
            RelativeLayout phone3Layout = (RelativeLayout)this.findViewById(R.id.phone3Layout);
            TextView phone3View = (TextView)this.findViewById(R.id.phone3);
            TextView phone3LabelView = (TextView)this.findViewById(R.id.phone3Label);
            ImageView phone3Icon = (ImageView)this.findViewById(R.id.phone3Icon);
            if (phone3Layout != null) {
                phone3Layout.setVisibility(View.VISIBLE);
                if (phone3View != null) {
                    phone3View.setText(phone3);
                }

                String phone3Label = this.getString(R.string.Contact27583_phone3_label);
                if (phone3LabelView != null) {
                    phone3LabelView.setText(phone3Label);
                }

                // The same first-visible-row rule as phone2. For example, with only phone3 and
                // phone4 set, phone3 shows its icon and phone4 does not, because hasPhone3 is
                // true.
                if (phone3Icon != null && !hasPhone1 && !hasPhone2) {
                    phone3Icon.setVisibility(View.VISIBLE);
                }

                phone3Layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        IntentLauncher.callPhone(Contact27583.this, phone3);
                    }
                });
            }
        }

        if (hasPhone4) {
            RelativeLayout phone4Layout = (RelativeLayout)this.findViewById(R.id.phone4Layout);
            TextView phone4View = (TextView)this.findViewById(R.id.phone4);
            TextView phone4LabelView = (TextView)this.findViewById(R.id.phone4Label);
            ImageView phone4Icon = (ImageView)this.findViewById(R.id.phone4Icon);
            if (phone4Layout != null) {
                phone4Layout.setVisibility(View.VISIBLE);
                if (phone4View != null) {
                    phone4View.setText(phone4);
                }

                String phone4Label = this.getString(R.string.Contact27583_phone4_label);
                if (phone4LabelView != null) {
                    phone4LabelView.setText(phone4Label);
                }

                // The icon is shown only when none of phone1 to phone3 is set.
                if (phone4Icon != null && !hasPhone1 && !hasPhone2 && !hasPhone3) {
                    phone4Icon.setVisibility(View.VISIBLE);
                }

                phone4Layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        IntentLauncher.callPhone(Contact27583.this, phone4);
                    }
                });
            }
        }

        // The phone group gets a separator only when at least one phone is shown and at least one
        // of email, website or address follows it; description alone does not count.
        if ((hasPhone1 || hasPhone2 || hasPhone3 || hasPhone4) && (hasEmail || hasWebsite || hasAddress)) {
            View phoneSeparator = this.findViewById(R.id.phoneSeparator);
            if (phoneSeparator != null) {
                phoneSeparator.setVisibility(View.VISIBLE);
            }
        }

        if (hasEmail) {
            RelativeLayout emailLayout = (RelativeLayout)this.findViewById(R.id.emailLayout);
            TextView emailView = (TextView)this.findViewById(R.id.email);
            this.findViewById(R.id.emailIcon);
            if (emailLayout != null) {
                emailLayout.setVisibility(View.VISIBLE);
                if (emailView != null) {
                    emailView.setText(email);
                }

                emailLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        IntentLauncher.sendEmail(Contact27583.this, email, "", "");
                    }
                });
                // This check sits inside the emailLayout null check, so the separator stays hidden
                // if the email row itself is missing, even when website or address follow.
                if (hasWebsite || hasAddress) {
                    View emailSeparator = this.findViewById(R.id.emailSeparator);
                    if (emailSeparator != null) {
                        emailSeparator.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        if (hasWebsite) {
            RelativeLayout websiteLayout = (RelativeLayout)this.findViewById(R.id.websiteLayout);
            TextView websiteView = (TextView)this.findViewById(R.id.website);
            this.findViewById(R.id.websiteIcon);
            if (websiteLayout != null) {
                websiteLayout.setVisibility(View.VISIBLE);
                if (websiteView != null) {
                    websiteView.setText(website);
                }

                websiteLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        // If no app can handle the URL, a short toast is shown instead of letting
                        // ActivityNotFoundException escape the click.
                        try {
                            IntentLauncher.openUrl(Contact27583.this, website);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(Contact27583.this, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                    }
                });
                // The website separator shows only when an address row follows, since the address
                // is the last row before the description.
                if (hasAddress) {
                    View websiteSeparator = this.findViewById(R.id.websiteSeparator);
                    if (websiteSeparator != null) {
                        websiteSeparator.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        if (hasAddress) {
            RelativeLayout addressLayout = (RelativeLayout)this.findViewById(R.id.addressLayout);
            TextView addressView = (TextView)this.findViewById(R.id.addressText);
            this.findViewById(R.id.addressIcon);
            if (addressLayout != null) {
                addressLayout.setVisibility(View.VISIBLE);
                if (addressView != null) {
                    // Html.fromHtml renders any markup in the address for display; the click
                    // handler uses the same text with the markup stripped by toString.
                    addressView.setText(Html.fromHtml(address));
                }

                // An empty coordinates string makes the map search by the plain address text
                // instead.
                final String coordinates = this.getString(R.string.Contact27583_address_coordinates);
                addressLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        // Label the map with the title, or the plain address when there is no title.
                        String mapLabel = title;
                        if (mapLabel.equals("")) {
                            mapLabel = Html.fromHtml(address).toString();
                        }

                        // Non-empty coordinates take priority, so the address text is used for the
                        // map only as a fallback.
                        if (!coordinates.equals("")) {
                            IntentLauncher.showMapAtCoordinates(Contact27583.this, coordinates, mapLabel);
                        } else {
                            IntentLauncher.showMapAtAddress(Contact27583.this, Html.fromHtml(address).toString(), mapLabel);
                        }

                    }
                });
            }
        }

        if (hasDescription) {
            TextView descriptionView = (TextView)this.findViewById(R.id.description);
            View descriptionSeparator = this.findViewById(R.id.descriptionSeparator);
            // The description separator is shown only when any row above it is shown; with a
            // description alone, no separator appears.
            if ((hasPhone1 || hasPhone2 || hasPhone3 || hasPhone4 || hasEmail || hasWebsite || hasAddress) && descriptionSeparator != null) {
                descriptionSeparator.setVisibility(View.VISIBLE);
            }

            if (descriptionView != null) {
                descriptionView.setVisibility(View.VISIBLE);
                descriptionView.setText(Html.fromHtml(description));
            }
        }

        // The banner goes into contentAdLayout. onDelayedAdLoad loads it into the same container
        // again.
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The base implementation still runs after inflation, so any items it adds appear beside
        // add_contact.
        this.getMenuInflater().inflate(R.menu.contact_us_options_menu, menu);
        this.addContactItem = menu.findItem(R.id.add_contact);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Repeats the banner load from onCreate, into the same contentAdLayout container.
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item other than add_contact goes to the base activity; add_contact is always
        // consumed here.
        if (item.getItemId() != R.id.add_contact) {
            return super.onOptionsItemSelected(item);
        } else {
            String phoneKey = "";
            String phoneTypeKey = "";
            // ACTION_INSERT on the contacts URI asks a contacts app to create a new contact,
            // prefilled from the extras below.
            Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
            String name = this.getString(R.string.Contact27583_activity_title);
            if (!name.equals("")) {
                // Both name and company are set from the activity title, and only when that title
                // is not empty.
                intent.putExtra(Insert.NAME, name);
                intent.putExtra(Insert.COMPANY, name);
            }

            // Counts the numbers added from phone1 to phone3. That count alone decides whether
            // phone4 still fits.
            int phoneCount;
            String phone1 = this.getString(R.string.Contact27583_phone1);
            if (!phone1.equals("")) {
                String phone1Label = this.getString(R.string.Contact27583_phone1_label);
                // Passing "" starts both key chains at the first slot. phoneKey and phoneTypeKey
                // keep "" when phone1 is empty, so the next number still starts at the first slot.
                phoneKey = nextPhoneKey("");
                phoneTypeKey = nextPhoneTypeKey("");
                intent.putExtra(phoneKey, phone1);
                int phoneType = this.getPhoneTypeForLabel(phone1Label);
                if (phoneType != 0) {
                    intent.putExtra(phoneTypeKey, phoneType);
                } else {
                    intent.putExtra(phoneTypeKey, phone1Label);
                }

                phoneCount = 1;
            } else {
                phoneCount = 0;
            }

            String phone2 = this.getString(R.string.Contact27583_phone2);
            if (!phone2.equals("")) {
                String phone2Label = this.getString(R.string.Contact27583_phone2_label);
                // Advances from the last key used. With phone1 set this gives SECONDARY_PHONE;
                // without phone1 it gives PHONE.
                phoneKey = nextPhoneKey(phoneKey);
                phoneTypeKey = nextPhoneTypeKey(phoneTypeKey);
                intent.putExtra(phoneKey, phone2);
                int phoneType = this.getPhoneTypeForLabel(phone2Label);
                if (phoneType != 0) {
                    intent.putExtra(phoneTypeKey, phoneType);
                } else {
                    intent.putExtra(phoneTypeKey, phone2Label);
                }

                ++phoneCount;
            }

            String phone3 = this.getString(R.string.Contact27583_phone3);
            if (!phone3.equals("")) {
                String phone3Label = this.getString(R.string.Contact27583_phone3_label);
                phoneKey = nextPhoneKey(phoneKey);
                phoneTypeKey = nextPhoneTypeKey(phoneTypeKey);
                intent.putExtra(phoneKey, phone3);
                int phoneType = this.getPhoneTypeForLabel(phone3Label);
                if (phoneType != 0) {
                    intent.putExtra(phoneTypeKey, phoneType);
                } else {
                    intent.putExtra(phoneTypeKey, phone3Label);
                }

                // After phone3, phoneCount is between 0 and 3, and phoneKey is the last slot
                // filled, or "" if none was filled.
                ++phoneCount;
            }

            // The insert intent has room for three phone numbers only.
            if (phoneCount < 3) {
                String phone4 = this.getString(R.string.Contact27583_phone4);
                if (!phone4.equals("")) {
                    String phone4Label = this.getString(R.string.Contact27583_phone4_label);
                    // The phone4 keys come from the last slot used. For example, with phone1 and
                    // phone4 set, phoneCount is 1 and phone4 gets SECONDARY_PHONE. With phone1 to
                    // phone3 all set, phoneCount is 3 and phone4 is left out.
                    String phone4Key = nextPhoneKey(phoneKey);
                    String phone4TypeKey = nextPhoneTypeKey(phoneTypeKey);
                    intent.putExtra(phone4Key, phone4);
                    int phoneType = this.getPhoneTypeForLabel(phone4Label);
                    if (phoneType != 0) {
                        intent.putExtra(phone4TypeKey, phoneType);
                    } else {
                        intent.putExtra(phone4TypeKey, phone4Label);
                    }
                }
            }

            String email = this.getString(R.string.Contact27583_email);
            if (!email.equals("")) {
                // The email is always filed as a work address, whatever the phone labels say.
                intent.putExtra(Insert.EMAIL, email);
                intent.putExtra(Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
            }

            String address = this.getString(R.string.Contact27583_address_text);
            if (!address.equals("")) {
                // HTML markup is stripped so the contact gets plain text.
                intent.putExtra(Insert.POSTAL, Html.fromHtml(address).toString());
                // The postal address is always filed as a work address.
                intent.putExtra(Insert.POSTAL_TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
            }

            // When no contacts app can take the intent, a toast says so. The method still returns
            // true, so the item counts as handled either way.
            try {
                this.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.contacts_app_not_available, Toast.LENGTH_SHORT).show();
            }

            return true;
        }
    }

    @Override
    protected void onPause() {
        // This and the other lifecycle overrides only delegate to the base activity.
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int secondaryColor) {
        // A color of 0 leaves every icon untinted.
        if (color != 0) {
            ImageView icon = (ImageView)this.findViewById(R.id.phone1Icon);
            if (icon != null) {
                // SRC_IN keeps the icon's shape, from its alpha, and replaces its colors with the
                // swatch color. Icons are tinted whether or not their row is visible.
                icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }

            icon = (ImageView)this.findViewById(R.id.phone2Icon);
            if (icon != null) {
                icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }

            icon = (ImageView)this.findViewById(R.id.phone3Icon);
            if (icon != null) {
                icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }

            icon = (ImageView)this.findViewById(R.id.phone4Icon);
            if (icon != null) {
                icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }

            icon = (ImageView)this.findViewById(R.id.emailIcon);
            if (icon != null) {
                icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }

            icon = (ImageView)this.findViewById(R.id.websiteIcon);
            if (icon != null) {
                icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }

            icon = (ImageView)this.findViewById(R.id.addressIcon);
            if (icon != null) {
                icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    @Override
    protected void setContentView() {
        // This layout holds every row, separator, icon and ad container that onCreate and
        // onToolbarSwatchReady look up by id.
        this.setContentView(R.layout.contact_us_main);
    }

}
