/*
 * Empty class that only carries the data binding @BindingBuildInfo annotation and has no members.
 */
package app.config;

import androidx.databinding.BindingBuildInfo;

@BindingBuildInfo
public class KeepMarker {
}
