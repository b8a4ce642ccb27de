/*
 * Shows a bottom sheet listing media that ImagePicker.loadMedia reads through the content
 * resolver, and hands a tapped item to callback before dismissing itself. onCreateView fills the
 * list and makes the selected-image text launch a request for image read permissions. If the
 * user-selected permission is granted, the list is loaded again. onViewCreated sets the sheet
 * height and connects the adapter's selection hook to callback. Each view holder keeps the hook
 * value it had when it was created, so the hook must be set before holders are made.
 */
package jp.gartador.rakuen.fragment.imagepicker

import android.Manifest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.binding.ImagePickerBinding
import app.binding.ItemImagePickerBinding
import app.storage.ImagePicker
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import jp.gartador.rakuen.RootActivityImpl

class MediaPickerBottomSheet : BottomSheetDialogFragment() {

   override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
   ): View? {

      /* Adapter */
      val binding = ImagePickerBinding.inflate(layoutInflater)
      // The adapter is created as a property when the fragment is constructed, so it already
      // exists here.
      binding.recyclerView.adapter = adapter
      adapter.submitList(
         ImagePicker.loadMedia(requireContext().contentResolver)
      )

      /* Request image permission button */
      binding.selectedImageText.setOnClickListener {
         // The result arrives in permissionLauncher, which decides whether to reload the list.
         permissionLauncher.launch(
            arrayOf(
               Manifest.permission.READ_MEDIA_IMAGES,
               Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
            )
         )
      }

      return binding.root
   }

   override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
      super.onViewCreated(view, savedInstanceState)

      /* BottomSheet height 70% */
      val params = view.layoutParams
      // The sheet height is 70% of the activity's scaleFactor, so a scaleFactor of 2000 gives
      // 1400. The cast throws ClassCastException if the host activity is not a RootActivityImpl.
      params.height = ((activity as RootActivityImpl).scaleFactor * 0.7f).toInt()
      view.layoutParams = params

      /* Get media */
      adapter.onMediaSelected = { media ->
         callback?.invoke(media)
         dismiss()
      }
   }

   /**
    * If this is null when an item is tapped, the sheet still dismisses but nothing receives the
    * item.
    */
   var callback: ((ImagePicker.MediaItem) -> Unit)? = null

   /**
    * This is registered in a property initializer, which runs at construction, before the fragment
    * starts, as the Activity Result API requires.
    */
   private val permissionLauncher =
      registerForActivityResult(
         ActivityResultContracts.RequestMultiplePermissions()
      ) { result ->
         val selectedImage = Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED

         //resultには許可されたか否か、のboolが返る
         if (result[selectedImage] == true) {
            // Only the user-selected permission is checked; when it is denied, the current list
            // stays as it is.
            adapter.submitList(
               ImagePicker.loadMedia(requireContext().contentResolver)
            )
         }
      }

   private val adapter = MediaAdapter()

   /* Adapter */
   private class MediaAdapter :
      ListAdapter<ImagePicker.MediaItem, MediaAdapter.MediaViewHolder>(
         MediaDiffCallback()
      ) {

      var onMediaSelected: ((ImagePicker.MediaItem) -> Unit)? = null

      override fun onCreateViewHolder(
         parent: ViewGroup,
         viewType: Int
      ): MediaViewHolder {
         val binding = ItemImagePickerBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
         )
         // The holder keeps the current value of onMediaSelected. Changing the property later does
         // not update holders that already exist.
         return MediaViewHolder(binding, onMediaSelected)
      }

      override fun onBindViewHolder(
         holder: MediaViewHolder,
         position: Int
      ) = holder.bind(getItem(position))

      class MediaViewHolder(
         private val binding: ItemImagePickerBinding,
         private var onMediaSelected:
               ((ImagePicker.MediaItem) -> Unit)?
      ) : RecyclerView.ViewHolder(binding.root) {

         fun bind(media: ImagePicker.MediaItem) {
            // The root view of the item layout itself shows the image and takes the click.
            binding.root.setImageURI(media.uri)
            binding.root.setOnClickListener {
               onMediaSelected?.invoke(media)
            }
         }
      }

      class MediaDiffCallback :
         DiffUtil.ItemCallback<ImagePicker.MediaItem>() {

         /**
          * Identity uses full equality of the items, while the content check below compares only
          * their uri.
          */
         override fun areItemsTheSame(
            oldItem: ImagePicker.MediaItem,
            newItem: ImagePicker.MediaItem
         ) = oldItem == newItem

         override fun areContentsTheSame(
            oldItem: ImagePicker.MediaItem,
            newItem: ImagePicker.MediaItem
         ) = oldItem.uri == newItem.uri
      }
   }
}
