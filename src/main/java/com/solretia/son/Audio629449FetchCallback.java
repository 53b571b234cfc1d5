/*
 * Receives a stream-info fetch result for one item. A ShoutcastInfo goes to
 * Audio629449.showTrackInfo together with the item. An error with code -3 or -1 stores the string
 * argument in lastBadHtml.
 */
package com.solretia.son;

    /**
     * Hands fetched stream info back to the owning activity.
     */
    final class Audio629449FetchCallback implements StreamInfoLoader.FetchListener {
        final Audio629449 owner;
        final AudioItem item;

        Audio629449FetchCallback(Audio629449 audio629449, AudioItem audioitem) {
            owner = audio629449;
            item = audioitem;
        }

        @Override
        public final void onInfoLoaded(ShoutcastInfo shoutcastinfo) {
            // The item fixed at construction is the one paired with the result.
            owner.showTrackInfo(item, shoutcastinfo);
        }

        @Override
        public final void onError(String s, int i) {
            // Only codes -3 and -1 keep the returned text in lastBadHtml. Every other code is
            // dropped without any effect.
            if (i == -3) {
                owner.lastBadHtml = s;
                return;
            }
            if (i == -1) {
                owner.lastBadHtml = s;
                return;
            } else {
                return;
            }
        }
    }
