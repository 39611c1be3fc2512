package app.ticket;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import androidx.annotation.Nullable;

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
     * titleBox is only assigned in onCreateView, so this must run after the view is built. The title is
     * filled with the category's toString().
     */
    public void setCategory(Category cat) {
        category = cat;
        Objects.requireNonNull(titleBox.getEditText()).setText(cat.toString());
    }

    @Override
    public void onAttach(@org.jetbrains.annotations.NotNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle onSavedInstanceState) {
        super.onCreate(onSavedInstanceState);
    }

    @Override
    @Nullable
    public View onCreateView(@org.jetbrains.annotations.NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.add_wizard_fragment_content, container, false);
        titleBox = view.findViewById(R.id.titulo_box);
        textBox = view.findViewById(R.id.text_box);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public Category getCategory() {
        return category;
    }

    /**
     * Returns null until onCreateView has built the view.
     */
    public TextInputLayout getTextBox() {
        return textBox;
    }

    /**
     * Returns null until onCreateView has built the view; setCategory overwrites its text.
     */
    public TextInputLayout getTitleBox() {
        return titleBox;
    }
}
