/*
 * Stand-in for Amazon GameCircle's GetAchievementResponse (GameCircle has no served package).
 */
package com.amazon.ags.api.achievements;

import com.amazon.ags.api.ErrorCode;
import com.amazon.ags.api.RequestResponse;

public class GetAchievementResponse extends RequestResponse {
    private final Achievement mAchievement;

    GetAchievementResponse(ErrorCode error, Achievement achievement) {
        super(error);
        mAchievement = achievement;
    }

    public Achievement getAchievement() {
        return mAchievement;
    }
}
