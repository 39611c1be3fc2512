package gal.tic.gapp.ui

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiUser

/** State the home screen shares with its planning presenter and bottom sheets. */
class MainViewModel : ViewModel() {
    val user = MutableLiveData<GlpiUser>()
    val config = MutableLiveData<ConfigGapp>()
    val actualtime = MutableLiveData(false)
    val loadingStatus = MutableLiveData<Int>()
}
