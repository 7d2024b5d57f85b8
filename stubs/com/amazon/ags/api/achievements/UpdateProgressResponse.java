/*
 * Stand-in for Amazon GameCircle's UpdateProgressResponse (GameCircle has no served package).
 */
package com.amazon.ags.api.achievements;

import com.amazon.ags.api.ErrorCode;
import com.amazon.ags.api.RequestResponse;

public class UpdateProgressResponse extends RequestResponse {
    UpdateProgressResponse(ErrorCode error) {
        super(error);
    }
}
