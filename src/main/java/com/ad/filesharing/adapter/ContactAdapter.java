/*
 * Loads every phone-number entry from the contacts provider, sorted by display name, and shows
 * them as selectable rows. Each entry becomes a DeviceInfo whose name and address hold the display
 * name and number, whose status holds the row id, and whose connected flag marks selection. A
 * click toggles that flag and the entry's membership in the public selectedContacts list, then
 * refreshes the whole list so every bind decides again whether the host ContactPickerActivity's
 * choose button shows. The context must be that activity, since the adapter reaches its emptyText
 * and chooseButton directly.
 */
package com.ad.filesharing.adapter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ad.filesharing.activity.ContactPickerActivity;
import com.ad.filesharing.model.DeviceInfo;
import com.ad.filetransfer.datasharing.R;

import java.util.ArrayList;

public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder> {

    private Context context;
    /**
     * Set from the cursor count inside loadContacts, which therefore runs before the adapter is
     * first asked for its size.
     */
    private int contactCount = 0;
    private ArrayList<DeviceInfo> contacts = new ArrayList<>();
    /**
     * Contacts in the order they were picked; the choose button is visible only while this list is
     * not empty.
     */
    public ArrayList<DeviceInfo> selectedContacts = new ArrayList<>();

    public ContactAdapter(Context context) {
        this.context = context;
        // Besides returning the list, loadContacts sets contactCount.
        contacts = loadContacts();

        if(contacts.size() == 0)
        {
            ((ContactPickerActivity) context).emptyText.setVisibility(View.VISIBLE);
        }
    }

    public class ContactViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout itemLayout, selectedOverlay;
        private TextView nameView, numberView;

        public ContactViewHolder(View view) {
            super(view);
            itemLayout = view.findViewById(R.id.contact_layout);
            selectedOverlay = view.findViewById(R.id.selected_contact_view);
            nameView = view.findViewById(R.id.contact_name);
            numberView = view.findViewById(R.id.contact_number);
        }
    }

    @Override
    public int getItemCount() {
        return contactCount;
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final ContactViewHolder holder, int position) {
        bindContact(holder, position);
    }

    public void bindContact(final ContactViewHolder holder, int position) {

        // The connected flag serves as this row's selected mark.
        if(contacts.get(holder.getAdapterPosition()).isConnected()) {
            holder.selectedOverlay.setVisibility(View.VISIBLE);
        } else {
            holder.selectedOverlay.setVisibility(View.GONE);
        }

        // Checked on every bind so the button follows the selection once notifyDataSetChanged
        // rebinds the rows.
        if(selectedContacts.size() == 0) {
            ((ContactPickerActivity) context).chooseButton.setVisibility(View.GONE);
        } else {
            ((ContactPickerActivity) context).chooseButton.setVisibility(View.VISIBLE);
        }

        holder.nameView.setText(contacts.get(position).getDeviceName());
        holder.numberView.setText(contacts.get(position).getDeviceAddress());

        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(contacts.get(holder.getAdapterPosition()).isConnected()) {
                    int index = selectedContacts.indexOf(contacts.get(holder.getAdapterPosition()));
                    contacts.get(holder.getAdapterPosition()).setConnected(false);
                    selectedContacts.remove(index);
                    holder.selectedOverlay.setVisibility(View.GONE);
                } else {
                    // contains relies on DeviceInfo's equals; a matching entry already selected is
                    // not added again, and the early return skips the refresh.
                    if (selectedContacts.contains(contacts.get(holder.getAdapterPosition()))) {
                        Toast.makeText(context, "You have already selected this contact, it might be a duplicate", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        selectedContacts.add(contacts.get(holder.getAdapterPosition()));
                        contacts.get(holder.getAdapterPosition()).setConnected(true);
                        holder.selectedOverlay.setVisibility(View.VISIBLE);
                    }
                }

                // Rebinding every row is what updates the choose button after a click.
                ContactAdapter.this.notifyDataSetChanged();
            }
        });
    }

    public ContactViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_contact_view, parent, false);
        return new ContactViewHolder(view);
    }

    public ArrayList<DeviceInfo> loadContacts() {
        ArrayList<DeviceInfo> phoneContacts = new ArrayList<>();
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone._ID};
        // Sorted ascending by display name, so a contact with several numbers appears as several
        // adjacent rows.
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");

        cursor.moveToFirst();
        contactCount = cursor.getCount();

        // With an empty result the cursor already counts as after the last row, so the loop body
        // never runs and an empty list is returned.
        while (!cursor.isAfterLast()) {
            String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            int id = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));

            DeviceInfo contact = new DeviceInfo();
            // The row's _ID is kept in the status field.
            contact.setStatus(id);
            contact.setDeviceName(name);
            contact.setDeviceAddress(number);

            if (contact != null) {
                phoneContacts.add(contact);
            }

            cursor.moveToNext();
        }
        cursor.close();

        return phoneContacts;
    }
}
