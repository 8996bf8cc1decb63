package com.prinotix.network.multipart;

import java.io.IOException;
import java.io.InputStream;

/**
 * 파일 및 클라이언트로 전송되어야 할 데이터 베이스에서 빼낸 byte[]와
 * 같은  Source 로 부터 메시지 파트 데일을 만들기 위해서 사용된다.
 */
public interface PartSource {

    /**
     * @return 파일에 대한 Length 값
     */
    long getLength();

    /**
     * @return 파일 이름
     */
    String getFileName();

    /**
     * 매 요청마다 새로운 input stream을 만들어낸다.
     *
     * @return InputStream
     * @throws IOException 스트림을 만들 수 없을 때 던져진다.
     */
    InputStream createInputStream() throws IOException;

}
