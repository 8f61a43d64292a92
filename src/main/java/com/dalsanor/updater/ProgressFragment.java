/*
 * Displays an icon, header and description from a view model that callers change through the
 * public VM field and then push to the layout with Refresh.
 */
package com.dalsanor.updater;

import android.app.Fragment;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalsanor.updater.databinding.FragmentProgressBinding;

public class ProgressFragment extends Fragment
{
    private FragmentProgressBinding _binding;
	public ProgressVM VM = new ProgressVM();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        _binding = DataBindingUtil.inflate(inflater, R.layout.fragment_progress, container, false);
		_binding.setVm(VM);
        return _binding.getRoot();
    }

	public void Refresh() {
		// The fields are plain, so the binding does not see changes on its own; setting the model
		// again makes it re-read them. Needs onCreateView to have run first.
		_binding.setVm(VM); // Refresh the view with data.
	}


	public static class ProgressVM
	{
		public int Icon;
		public String Header, Desc;
	}
}
