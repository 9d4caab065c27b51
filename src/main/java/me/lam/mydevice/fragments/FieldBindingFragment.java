/*
 * Fills a layout's text views from a model object by reflection. Once the view exists, each field
 * declared on the model class is paired with the TextView whose id is "<fieldName>TextView".
 * onEventMainThread then copies each field's value into its paired view. Between onResume and
 * onPause the fragment is registered with the collector's reporter, and onResume pushes the
 * collector's current object for the model class at once. onDestroyView clears the pairings so a
 * later view is bound afresh.
 */
package me.lam.mydevice.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.HashMap;

import me.lam.mydevice.R;
import me.lam.mydevice.collector.DeviceInfoCollector;
import me.lam.mydevice.models.BaseObject;

public abstract class FieldBindingFragment<T extends BaseObject> extends Fragment {

    /**
     * Keyed by field name; created in onCreate, filled in onViewCreated, emptied in onDestroyView.
     */
    private HashMap<String, TextView> fieldViews;

    public FieldBindingFragment() {
    }

    abstract Class<T> getModelClass();

    // Maps each model field to the TextView whose id is "<fieldName>TextView".
    private void bindViews(View view) {
        Class<T> modelClass = getModelClass();
        if (modelClass != null) {
            // Only fields declared on the model class itself; fields inherited from BaseObject are
            // not bound.
            Field[] fields = modelClass.getDeclaredFields();
            for (Field field : fields) {
                TextView textView = view.findViewById(view.getContext().getResources().getIdentifier(
                        field.getName() + "TextView", "id", view.getContext().getPackageName()));
                if (textView != null) {
                    // fieldViews is created in onCreate(), so bindViews relies on onCreate()
                    // having run first.
                    fieldViews.put(field.getName(), textView);
                }
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fieldViews = new HashMap<>();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the matching call in onPause().
        DeviceInfoCollector.getInstance(getActivity().getApplication()).getReporter().register(this);
        // May be null, which onEventMainThread ignores.
        BaseObject object = DeviceInfoCollector.getInstance(getActivity().getApplication()).getSignal(getModelClass());
        onEventMainThread(object);
    }

    public void onEventMainThread(BaseObject object) {
        // Exact class-name match, so an object of another model type, or of a subclass, leaves the
        // views unchanged.
        if (object != null && object.getClass().getName().equals(getModelClass().getName())) {
            // The map is empty before a view is bound and after onDestroyView, so the update is
            // skipped then.
            if (fieldViews != null && !fieldViews.isEmpty()) {
                Field[] fields = object.getClass().getDeclaredFields();
                try {
                    for (Field field : fields) {
                        TextView textView = fieldViews.get(field.getName());
                        // Read before the view lookup is checked and without setAccessible, so
                        // every declared field must be readable from this class, bound or not. One
                        // unreadable field ends the update through the exception below.
                        Object value = field.get(object);
                        if (textView != null) {
                            // These two fields are parsed as HTML and shown spannable. Any other
                            // value is shown as plain toString text, and a null value clears the
                            // view.
                            if (textView.getId() == R.id.wlanSignalSsidTextView
                                    || textView.getId() == R.id.mobileSignalNetOperatorTextView) {
                                textView.setText(value == null ? null : Html.fromHtml(value.toString()), TextView.BufferType.SPANNABLE);
                            } else {
                                textView.setText(value == null ? null : value.toString());
                            }
                        }
                    }
                } catch (IllegalAccessException e) {
                    // Inside a Fragment subclass this name resolves to
                    // Fragment.InstantiationException, an unchecked exception that carries the
                    // access failure as its cause.
                    throw new InstantiationException("Make sure class name exists", e);
                }
            }
        }
    }

    @Override
    public void onPause() {
        DeviceInfoCollector.getInstance(getActivity().getApplication()).getReporter().unregister(this);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // forget bound views
        if (fieldViews != null) {
            // Clears the map rather than discarding it, so the next onViewCreated rebinds into it.
            fieldViews.clear();
        }
        super.onDestroyView();
    }

}
