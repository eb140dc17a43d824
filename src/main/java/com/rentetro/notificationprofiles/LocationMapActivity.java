/*
 * Edits one saved location's name, centre and radius and stores it through ProfilesDataSource. The
 * same "id" extra decides both steps: onCreate uses it to load that row into the fields, and
 * onSave uses it to choose an update over an insert. On success, onSave hands the location's id
 * back to the caller as the result.
 */
package com.rentetro.notificationprofiles;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;

import com.rentetro.notificationprofiles.database.ProfilesDataSource;
import com.rentetro.notificationprofiles.donebar.DoneBarActivity;
import com.rentetro.notificationprofiles.model.Location;

/**
 * Edits a saved location: its name in the title field, its centre and radius below the bar.
 * Opened with extra "id" it edits that location, without it it creates one.
 */
public class LocationMapActivity extends DoneBarActivity {

    private ProfilesDataSource dataSource;
    private Location location;
    private EditText latitudeEditText, longitudeEditText, radiusEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The form is inflated into the bar's content container, so the field lookups below only
        // work after this line.
        getLayoutInflater().inflate(R.layout.activity_location_map, (ViewGroup) findViewById(R.id.donebar_content));
        latitudeEditText = (EditText) findViewById(R.id.latitude);
        longitudeEditText = (EditText) findViewById(R.id.longitude);
        radiusEditText = (EditText) findViewById(R.id.radius);

        dataSource = new ProfilesDataSource(this);
        if (getIntent().hasExtra("id")) {
            // The -1 is only getLongExtra's default; hasExtra has already confirmed that an id is
            // present.
            location = dataSource.getLocation(getIntent().getLongExtra("id", -1));
            getTitleEditText().setText(location.getName());
            latitudeEditText.setText(String.valueOf(location.getLatitude()));
            longitudeEditText.setText(String.valueOf(location.getLongitude()));
            radiusEditText.setText(String.valueOf(location.getRadius()));
        } else {
            location = new Location();
        }
    }

    @Override
    public void onSave() {
        // The name is trimmed, so a name of only spaces, such as "  ", becomes "" and the save
        // stops with an alert.
        String name = getTitleEditText().getText().toString().trim();
        if (name.isEmpty()) {
            Utils.showAlert(this, getString(R.string.location_name_missing));
            return;
        }
        // A field that fails to parse, such as a radius of "12.5" given to Integer.parseInt, stops
        // the save with an alert before anything reaches the database.
        try {
            location.setLatitude(Double.parseDouble(latitudeEditText.getText().toString()));
            location.setLongitude(Double.parseDouble(longitudeEditText.getText().toString()));
            location.setRadius(Integer.parseInt(radiusEditText.getText().toString()));
        } catch (NumberFormatException e) {
            Utils.showAlert(this, getString(R.string.location_not_a_number));
            return;
        }
        location.setName(name);

        if (getIntent().hasExtra("id")) {
            dataSource.updateLocation(location);
        } else {
            // The insert returns the new row's id, and setting it on the model lets the result
            // below carry it.
            location.setId(dataSource.createLocation(location));
        }
        // The caller gets the saved location's id in the "id" extra, for new and edited locations
        // alike.
        setResult(RESULT_OK, new Intent().putExtra("id", location.getId()));
        finish();
    }

    @Override
    public void onCancel() {
        finish();
    }
}
