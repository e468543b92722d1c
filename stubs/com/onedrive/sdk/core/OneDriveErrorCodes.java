/*
 * Stand-in for the OneDrive SDK's com.onedrive.sdk.core.OneDriveErrorCodes (the SDK is not served
 * and OneDrive can't be reached from this host): the error codes a ClientException carries.
 */
package com.onedrive.sdk.core;

public enum OneDriveErrorCodes {
    AccessDenied,
    AccessRestricted,
    GeneralException,
    InvalidRequest,
    ItemNotFound,
    MaxDocumentCountExceeded,
    MaxFileSizeExceeded,
    MaxFolderCountExceeded,
    MaxItemCountExceeded,
    NameAlreadyExists,
    NotAllowed,
    ServiceNotAvailable,
    Unauthenticated,
    UploadSessionFailed,
    UploadSessionIncomplete
}
