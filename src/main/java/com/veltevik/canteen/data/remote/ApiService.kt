package com.veltevik.canteen.data.remote

import com.veltevik.canteen.data.model.HolidayResponse
import retrofit2.http.GET
import retrofit2.http.Path

/** 第三方节假日接口。 */
interface ApiService {
    /** 查询指定日期的节假日/调休信息 */
    @GET("api/holiday/info/{date}")
    suspend fun holidayInfo(@Path("date") date: String): HolidayResponse
}
