package com.ralnedor.eyecuraandroid.fragments.Settings;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.ralnedor.eyecuraandroid.R;
import com.ralnedor.qbcore.utils.SharedPrefsHelper;
import com.ralnedor.qbcore.utils.Toaster;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.core.request.QBRequestUpdateBuilder;
import com.quickblox.customobjects.QBCustomObjects;
import com.quickblox.customobjects.model.QBCustomObject;
import com.quickblox.users.model.QBUser;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link AccountFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class  AccountFragment extends Fragment {
    private String TAG = AccountFragment.class.getSimpleName();

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;
    private QBUser qbUser;
    private QBCustomObject qbObject;
    private SharedPrefsHelper sharedPrefsHelper;
    private EditText firstNameView, lastNameView, emailView;
    private EditText currentPassView, newPassView;
    private Button updateButton;

    public AccountFragment() {
        // Required empty public constructor
    }

    /**
     * Factory method that creates a new fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment AccountFragment.
     */
    public static AccountFragment newInstance(String param1, String param2) {
        AccountFragment fragment = new AccountFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_account, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        initViews(view);
    }

    private void initViews(View view){
        firstNameView = view.findViewById(R.id.account_firstName);
        lastNameView = view.findViewById(R.id.account_lastName);
        emailView = view.findViewById(R.id.account_email);
        currentPassView = view.findViewById(R.id.account_current_password);
        newPassView = view.findViewById(R.id.account_new_password);

        updateButton = view.findViewById(R.id.account_update_button);

        //disable email view in case we had it enabled on purpose
        emailView.setAlpha(0.5f);
        emailView.setEnabled(false);

        //Disable button until we obtain user information
        enableUpdateButton(false);

        //The password checked here is the one stored in the custom object table
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enableUpdateButton(false);
                String currPass = String.valueOf(currentPassView.getText());
                String currPassHash = md5(currPass).toUpperCase();
                String newPass = String.valueOf(newPassView.getText());
                String newPassHash = md5(newPass).toUpperCase();
                String firstName = String.valueOf(firstNameView.getText());
                String lastName = String.valueOf(lastNameView.getText());
                QBCustomObject updateObj = qbObject; //send the whole qbObject so the record is updated fully
                //verify that they input current password correctly
                if(!currPassHash.equals(qbObject.get("password"))){
                    Toaster.shortToast(R.string.account_incorrect_password);
                    enableUpdateButton(true);
                    return;
                }
                //only change values of fields we edit
                if(!firstName.equals(qbObject.get("firstName")) && isNameValid(firstName)){
                    updateObj.putString("firstName",firstName);
                }
                if(!lastName.equals(qbObject.get("lastName")) && isNameValid(lastName)){
                    updateObj.putString("lastName",lastName);
                }
                if(!newPass.isEmpty()){
                    //Only use the new password if its non empty
                    //Password if it doesn't match the parameters, fail
                    if(!isValidPassword(newPass)) {
                        Toaster.shortToast(R.string.invalid_password);
                        enableUpdateButton(true);
                        return;
                    }
                    //new password cannot be equal to old one
                    if(currPass.equals(newPass)) {
                        Toaster.shortToast(R.string.account_password_duplicate);
                        enableUpdateButton(true);
                        return;
                    }
                    updateObj.putString("password",newPassHash);
                }

                //actually update the data online
                QBCustomObjects.updateObject(updateObj,new QBRequestUpdateBuilder()).performAsync(new QBEntityCallback<QBCustomObject>() {
                    @Override
                    public void onSuccess(QBCustomObject qbCustomObject, Bundle bundle) {
                        Toaster.shortToast(R.string.account_update_success);
                        currentPassView.setText("");
                        newPassView.setText("");
                        enableUpdateButton(true);
                    }

                    @Override
                    public void onError(QBResponseException e) {
                        qbObject.putString("password", currPassHash); // the record keeps the current password
                        Toaster.shortToast(R.string.account_update_fail);
                        currentPassView.setText("");
                        newPassView.setText("");
                        enableUpdateButton(true);
                    }
                });
            }
        });
    }

    private void enableUpdateButton(Boolean flag) {
        if(flag){
            updateButton.setAlpha(1.0f);
        }else{
            updateButton.setAlpha(0.5f);
        }
        updateButton.setEnabled(flag);
    }

    @Override
    public void onStart(){
        super.onStart();
        //get user information and redraw the page
        sharedPrefsHelper = SharedPrefsHelper.getInstance();
        qbUser = sharedPrefsHelper.getQbUser();

        //verify that a custom object id is stored
        if(sharedPrefsHelper.getCustomObjectId() == null) {
            Toaster.shortToast(R.string.account_load_fail);
            return;
        }

        //custom object query
        QBRequestGetBuilder reqBuilder = new QBRequestGetBuilder();
        reqBuilder.eq("_id",sharedPrefsHelper.getCustomObjectId());
        Log.d(TAG,qbUser.getFullName() + " is tied to custom object id: " + sharedPrefsHelper.getCustomObjectId());

        QBCustomObjects.getObjects("accounts",reqBuilder).performAsync(new QBEntityCallback<ArrayList<QBCustomObject>>() {
            @Override
            public void onSuccess(ArrayList<QBCustomObject> qbCustomObjects, Bundle bundle) {
                Log.d(TAG,"Successfully fetched user");
                if(qbCustomObjects.size() == 0){ return; }

                qbObject = qbCustomObjects.get(0);
                firstNameView.setText((String) qbObject.get("firstName"));
                lastNameView.setText((String) qbObject.get("lastName"));
                emailView.setText((String) qbObject.get("email"));

                enableUpdateButton(true);
            }

            @Override
            public void onError(QBResponseException e) {
                Log.d(TAG,"Could not fetch user data.");
                Toaster.shortToast(R.string.account_not_found);
            }
        });
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    //Password Validator
    public static final boolean isValidPassword(CharSequence target) {
        if (target.length() > 3 && target.length() < 100) {
            return true;
        } else {
            Toaster.shortToast(R.string.invalid_password);
            return false;
        }
    }

    //Name Validator
    public Boolean isNameValid(String name){
        if(name.length() > 0 && name.length() < 100){
            return true;
        }
        return false;
    }

    //MD5 Hashing
    public String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String, two digits per byte
            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<messageDigest.length; i++)
                hexString.append(Integer.toHexString(messageDigest[i] & 0xFF | 0x100).substring(1, 3));
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
        }
        return null;
    }
}
