package com.prinotix.network.multipart;

/**
 * A multipart/form-data request body, on httpmime's entity.
 */
public class MultipartEntity extends org.apache.http.entity.mime.MultipartEntity {
}
