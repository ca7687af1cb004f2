/*
 * Stand-in for androidx.activity's photo picker request: the kind of media to pick.
 */
package androidx.activity.result

import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.VisualMediaType

class PickVisualMediaRequest(mediaType: VisualMediaType)
