package app.ticket;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import b.b.i0;

import com.google.android.material.textfield.TextInputLayout;

import app.callback.SuccessCallback;

import gal.tic.gapp.elementos.Category;
import gal.tic.gapp.full.WhiteLabel.R;

import java.util.Objects;

/**
 * Wizard step holding the title and text boxes and the chosen category.
 */
public class AddTicketContentFragment extends Fragment {

    private TextInputLayout textBox;
    private TextInputLayout titleBox;
    private Category category;

    public AddTicketContentFragment(SuccessCallback interfaz) {
    }

    public AddTicketContentFragment() {
    }

    /**
     * titleBox is only assigned in L0, so this must run after the view is built. The title is
     * filled with the category's toString().
     */
    public void setCategory(Category cat) {
        category = cat;
        Objects.requireNonNull(titleBox.getEditText()).setText(cat.toString());
    }

    @Override
    public void E0(@j.b.a.e_2 Context context) {
        super.E0(context);
    }

    @Override
    public void H0(Bundle onSavedInstanceState) {
        super.H0(onSavedInstanceState);
    }

    @Override
    @i0
    public View L0(@j.b.a.e_2 LayoutInflater inflater, @i0 ViewGroup container, @i0 Bundle savedInstanceState) {
        super.L0(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.add_wizard_fragment_content, container, false);
        titleBox = view.findViewById(R.id.titulo_box);
        textBox = view.findViewById(R.id.text_box);
        return view;
    }

    @Override
    public void e1() {
        super.e1();
    }

    public Category getCategory() {
        return category;
    }

    /**
     * Returns null until L0 has built the view.
     */
    public TextInputLayout getTextBox() {
        return textBox;
    }

    /**
     * Returns null until L0 has built the view; setCategory overwrites its text.
     */
    public TextInputLayout getTitleBox() {
        return titleBox;
    }
}
